package com.vmware.o11n.model.loader.export.directory;

import ch.dunes.model.IPackageable;

import com.vmware.o11n.model.loader.export.AbstractMetadataHandler;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Basic metadata handler for importing {@link IPackageable}
 * categorizable elements from a directory structure.
 */
public class DefaultMetadata extends AbstractMetadataHandler<IPackageable> {


  /**
   * Loads the metadata for the specified IPackageable element which is located
   * at the specified absolute location and given category path.
   */
  @Override
  public Properties loadMetadataFromLocation(File location,
                            String categoryPath) throws IOException {
    // The parent handler builds the base properties; this class only overrides the category path
    // afterwards, so any value the parent set for it is replaced.
    Properties props = super.loadMetadataFromLocation(location,
                                                      categoryPath);

    // set category path
    props.setProperty("categoryPath", categoryPath);

    // The category path is kept exactly as given, separators included.
    return props;
  }

}
