package com.vmware.o11n.model.loader.export.directory;

import ch.dunes.model.resource.ResourceElement;

import com.vmware.o11n.model.loader.export.ImpExp_ResourceElement;
import com.vmware.o11n.model.loader.export.O11nIDFileHelper;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * An Import/Export for ResourceElements. This class is similar to
 * <code>ImpExp_ResourceElement</code>, with the addition that this class
 * writes the ID of the loaded element next to the resource file.
 */
public class ResourceElementImpExp extends ImpExp_ResourceElement {


  /**
   * Loading has a side effect: the id of the new element is written next to the source file.
   */
  @Override
  public ResourceElement loadObjectAtLocation(File file,
      Properties props) throws IOException {

    ResourceElement element = super.loadObjectAtLocation(file, props);
    // This runs after the parent load succeeds, so a failed load writes no id file.
    saveMetadata(element, file);

    return element;
  }

  /**
   * Writes the ID of the given <code>ResourceElement</code> for the
   * given resource file.
   */
  protected void saveMetadata(ResourceElement newElement,
      File resourceFile) throws IOException {
      // An IOException thrown here reaches the caller of the load.
      O11nIDFileHelper.writeElementID(newElement, resourceFile);
  }
}
