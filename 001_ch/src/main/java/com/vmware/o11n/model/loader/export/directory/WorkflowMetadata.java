/*
 * Adds the folder's category path, unchanged, to a workflow's inherited metadata.
 */
package com.vmware.o11n.model.loader.export.directory;

import ch.dunes.model.workflow.Workflow;

import com.vmware.o11n.model.loader.export.AbstractMetadataHandler;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Metadata for importing/exporting workflows into/from a directory structure.
 */
public class WorkflowMetadata extends AbstractMetadataHandler<Workflow> {


  @Override
  public Properties loadMetadataFromLocation(File location, String categoryPath) throws IOException {
    Properties props = super.loadMetadataFromLocation(location, categoryPath);
    // The path is stored as given with its slashes kept, unlike the action handler, which turns
    // separators into dots.
    props.setProperty("categoryPath",categoryPath);
    return props;
  }

}
