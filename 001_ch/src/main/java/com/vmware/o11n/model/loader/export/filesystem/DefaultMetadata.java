package com.vmware.o11n.model.loader.export.filesystem;

import ch.dunes.io.FileHelper;
import ch.dunes.model.IPackageable;

import com.vmware.o11n.model.loader.CategoryFolder;
import com.vmware.o11n.model.loader.ModuleLoader;
import com.vmware.o11n.model.loader.ModuleLoaderHelper;
import com.vmware.o11n.model.loader.export.AbstractContextAwareMetadataHandler;
import com.vmware.o11n.model.loader.export.IContextAwareMetadataHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * <code>DefaultMetadata</code> adds support for loading metadata from
 * separate files that are co-located with the element themselves.
 *
 */
public class DefaultMetadata extends AbstractContextAwareMetadataHandler<IPackageable> implements IContextAwareMetadataHandler<IPackageable> {


  /**
   * The lookup order matters. The name without its extension is tried first, then the full file
   * name, and the first metadata file found wins.
   */
  @Override
  public Properties loadMetadataFromLocation(ModuleLoader loader, File location, CategoryFolder rootCategory) throws IOException {

    // deduce type from root category if not set
    Properties props = super.loadMetadataFromLocation(location, rootCategory.getPath());
    // A type value taken from the parent properties is kept; only a missing one is filled in from
    // the root category's name.
    if(props.getProperty("type") == null) {
      props.setProperty("type", rootCategory.getRoot().getName());
    }


    // If neither metadata file exists, the defaults are returned unchanged and no resource mapping
    // is made.
    File metadataFile;

    // try metadata named after the element without its extension
    String elementName = FileHelper.getNameWithoutExtension(location);
    metadataFile = new File(location.getParentFile(), elementName.concat(".element_info.xml"));
    if (metadataFile.exists()) {
      // A directory with the metadata name is an error rather than being skipped, so the second
      // name is never tried.
      if(!metadataFile.isFile()) {
        throw new IOException("Element metadata was found but it is not a file: " + metadataFile.getAbsolutePath());
      }
      doLoadMetadata(metadataFile, props);
      return props;
    }

    // try metadata that leaves the extension of the element in the name
    metadataFile = new File(location.getParentFile(), location.getName().concat(".element_info.xml"));
    if (metadataFile.exists()) {
      if(!metadataFile.isFile()) {
        throw new IOException("Element metadata was found but it is not a file: " + metadataFile.getAbsolutePath());
      }
      doLoadMetadata(metadataFile, props);
      return props;
    }

    // element has no meta information saved, using defaults
    return props;
  }


  private void doLoadMetadata(File metadataFile, Properties props) throws IOException {
    FileInputStream input = new FileInputStream(metadataFile);
    try {
      // Values from the XML file override any default with the same key.
      props.loadFromXML(input);
    } finally {
      try {
        input.close();
      } catch (IOException ioEx) {
        // An error while closing is only logged and does not hide a successful load.
        log.error("Error closing input stream: " + metadataFile.getAbsolutePath(), ioEx);
      }
    }

    // The adjustment must run after loading so that it sees the category path from the file.
    adjustMetadata(props);

    // map metadata as backing resource to element
    ModuleLoaderHelper.mapElementToResource(props, metadataFile.toURI());
  }


  /**
   * Adjusts properties after they were extracted from a metadata file.
   * @param props non null.
   */
  private void adjustMetadata(Properties props) {
    String cp = props.getProperty("categoryPath");
    // Script module category paths stay dotted. For other types, dots become slashes, so "a.b"
    // becomes "a/b".
    if(cp != null && !"ScriptModule".equals(props.getProperty("type"))) {
      props.setProperty("categoryPath", cp.replace('.', '/'));
    }
  }


  /**
   * Not implemented for this metadata handler.
   */
  @Override
  public Properties loadMetadataFromLocation(File location, String categoryPath) throws IOException {
    // Only the loader-aware overload is supported by this handler.
    throw new UnsupportedOperationException();
  }

}
