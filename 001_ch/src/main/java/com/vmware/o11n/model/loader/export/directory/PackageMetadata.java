/*
 * Adds a package's id and name, taken from its file location, to the inherited metadata.
 */
package com.vmware.o11n.model.loader.export.directory;

import ch.dunes.io.FileHelper;

import com.vmware.o11n.model.loader.export.PackageMetadataHandler;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Metadata for importing/exporting Package elements into a directory structure.
 */
public class PackageMetadata extends PackageMetadataHandler {


  @Override
  public Properties loadMetadataFromLocation(File location, String categoryPath) throws IOException {
    Properties props = super.loadMetadataFromLocation(location, categoryPath);

    String name = FileHelper.getNameWithoutExtension(location);
    // The id is the category path, a slash, then the extension-less name with '/' replaced by '.'.
    // For example, category "a/b" and name "pkg" give "a/b/pkg".
    props.setProperty("id", categoryPath + "/" + name.replace('/', '.'));
    props.setProperty("name", name);
    return props;
  }

}
