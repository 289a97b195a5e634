package com.vmware.o11n.model.loader.export.directory;

import ch.dunes.io.FileHelper;
import ch.dunes.model.fileattachment.MimeTypeHelper;
import ch.dunes.model.resource.ResourceElement;

import com.vmware.o11n.model.loader.export.AbstractMetadataHandler;
import com.vmware.o11n.model.loader.export.O11nIDFileHelper;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Metadata handler for importing/exporting {@link ResourceElement}s into
 * directory.
 */
public class ResourceElementMetadata extends AbstractMetadataHandler<ResourceElement> {


  @Override
  public Properties loadMetadataFromLocation(File location, String categoryPath) throws IOException {
    // An id stored next to the file takes priority, so the same file keeps its id across repeated
    // imports.
    Properties props = super.loadMetadataFromLocation(location, categoryPath);

    String id = O11nIDFileHelper.readElementID(location);
    if (id == null) {
      // With no stored id, the id is built from the category path and file name. Example:
      // "lib/img" with "logo.png" gives "lib/img/logo.png".
      id = createNewId(categoryPath, location.getName());
    }

    props.setProperty("id", id);
    // The absolute source path is recorded in the description.
    props.setProperty("description", "Imported from : '" + location.getAbsolutePath());
    // The MIME type is chosen only by the file extension, not by the content.
    props.setProperty("mimeType", MimeTypeHelper.getSharedHelper().getMimeTypeForFileExtension(FileHelper.getExtension(location.getName())));
    props.setProperty("name", location.getName());

    return props;
  }

  /**
   * Returns a new id to be used for an imported resource element, made of
   * the category path followed by the file name in which all occurrences
   * of '/' are replaced with '.'.
   *
   * @param categoryPath non null.
   * @param resourceElementFileName non null.
   * @return non null.
   */
  private String createNewId(String categoryPath, String resourceElementFileName) {
    // The result depends only on the path and name, so the same file in the same category always
    // gets the same id.
    return categoryPath + "/" + resourceElementFileName.replace('/', '.');
  }

}
