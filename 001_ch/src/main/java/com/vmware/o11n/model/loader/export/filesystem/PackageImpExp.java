package com.vmware.o11n.model.loader.export.filesystem;

import com.vmware.o11n.model.loader.export.ImpExp_Package;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Import/Export implementation for importing/exporting Packages at a
 * specified location on the filesystem.
 *
 */
public class PackageImpExp extends ImpExp_Package {


  /**
   * Package content is not loaded by this importer at all.
   */
  @Override
  protected void loadPackageContentAtLocation(File packageBaseDir, Properties props, ch.dunes.model.pkg.Package pkg) throws IOException {
    // intentionally does nothing
  }


}
