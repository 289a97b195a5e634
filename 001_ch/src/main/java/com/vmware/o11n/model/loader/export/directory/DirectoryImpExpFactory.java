/*
 * Sets up the directory-based import/export registry. init maps each element class to an exporter,
 * each extension key and type name to an importer, each class and extension pair to a metadata
 * handler, and the workflow and action keys to creators. Importers and metadata handlers are
 * registered under the same extension keys.
 */
package com.vmware.o11n.model.loader.export.directory;

import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.workflow.Workflow;

import com.vmware.o11n.model.loader.export.ElementImpExpFactory;
import com.vmware.o11n.model.loader.export.ImpExp_ConfigurationElement;
import com.vmware.o11n.model.loader.export.ImpExp_Package;
import com.vmware.o11n.model.loader.export.ImpExp_PolicyTemplate;
import com.vmware.o11n.model.loader.export.ImpExp_ResourceElement;
import com.vmware.o11n.model.loader.export.ImpExp_ScriptModule;
import com.vmware.o11n.model.loader.export.ImpExp_Workflow;

/**
 * Concrete {@link ElementImpExpFactory} implementation for importing/exporting
 * model elements from/into directory structure.
 */
public class DirectoryImpExpFactory extends ElementImpExpFactory {


  /**
   * Each registration creates its own instance, so the workflow exporter, importer and creator are
   * three separate objects.
   */
  @Override
  protected void init() {
    // exporters
    registerExporter(Workflow.class, new ImpExp_Workflow());
    registerExporter(ScriptModule.class, new ImpExp_ScriptModule());
    registerExporter(ResourceElement.class, new ImpExp_ResourceElement());
    registerExporter(ConfigurationElement.class, new ImpExp_ConfigurationElement());
    registerExporter(PolicyTemplate.class, new ImpExp_PolicyTemplate());

    // importers
    registerImporter("workflow", "Workflow", new ImpExp_Workflow());
    // Action files import as ScriptModule, and their metadata handler below turns the folder path
    // into dotted form.
    registerImporter("action", "ScriptModule", new ImpExp_ScriptModule());
    registerImporter("config", "ConfigurationElement", new ImpExp_ConfigurationElement());
    registerImporter("rules", "PolicyTemplate", new ImpExp_PolicyTemplate());
    // This is the only registration here with a null type name.
    registerImporter("o11nPackage", null, new ImpExp_Package());
    
    // catch-all importer for any extension
    registerImporter("*", "ResourceElement", new ResourceElementImpExp());

    // metadata handlers
    registerMetadataHandler(Workflow.class, "workflow", new WorkflowMetadata());
    registerMetadataHandler(ScriptModule.class, "action", new ScriptModuleMetadata());
    // Config and rules share DefaultMetadata, which only adds the given category path to the
    // inherited properties.
    registerMetadataHandler(ConfigurationElement.class, "config", new DefaultMetadata());
    registerMetadataHandler(PolicyTemplate.class, "rules", new DefaultMetadata() );
    // ResourceElements export through ImpExp_ResourceElement but import through
    // ResourceElementImpExp, which also writes the loaded element's ID next to the file.
    // ResourceElementMetadata reads that ID back, or builds one from the category path and file
    // name.
    registerMetadataHandler(ResourceElement.class, "*", new ResourceElementMetadata());

    // creators
    registerCreator("workflow", new ImpExp_Workflow());
    registerCreator("action", new ImpExp_ScriptModule());
  }

}
