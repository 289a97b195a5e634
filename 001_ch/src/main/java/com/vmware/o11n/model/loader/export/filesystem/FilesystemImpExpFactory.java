/*
 * Sets up the filesystem-based import/export registry. Importers are keyed only by type name, and
 * metadata handlers by class, both with a null extension. Every metadata handler is the filesystem
 * DefaultMetadata, which reads a co-located .element_info.xml file. When the file does not set a
 * type, it fills one in from the root category's name.
 */
package com.vmware.o11n.model.loader.export.filesystem;

import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.workflow.Workflow;

import com.vmware.o11n.model.loader.export.ElementImpExpFactory;
import com.vmware.o11n.model.loader.export.ImpExp_ConfigurationElement;
import com.vmware.o11n.model.loader.export.ImpExp_PolicyTemplate;
import com.vmware.o11n.model.loader.export.ImpExp_ResourceElement;
import com.vmware.o11n.model.loader.export.ImpExp_ScriptModule;
import com.vmware.o11n.model.loader.export.ImpExp_Workflow;

/**
 * Concrete {@link ElementImpExpFactory} implementation for importing/exporting
 * model elements from/into filesystem.
 */
public class FilesystemImpExpFactory extends ElementImpExpFactory {

  /**
   * Each registration gets a fresh instance, so no handler object is shared between the maps.
   */
  @Override
  protected void init() {

	// exporters
    registerExporter(Workflow.class, new ImpExp_Workflow());
    registerExporter(ScriptModule.class, new ImpExp_ScriptModule());
    registerExporter(ResourceElement.class, new ImpExp_ResourceElement());
    registerExporter(ConfigurationElement.class, new ImpExp_ConfigurationElement());
    registerExporter(PolicyTemplate.class, new ImpExp_PolicyTemplate());
    // VersionHistory has an exporter only. Its handler produces XML bytes but rejects directory
    // export and loading, and no importer is registered for it.
    registerExporter(VersionHistory.class, new VersionHistoryImpExp());

    // importers
    registerImporter(null, "Workflow", new ImpExp_Workflow());
    registerImporter(null, "ScriptModule", new ImpExp_ScriptModule());
    registerImporter(null, "ConfigurationElement", new ImpExp_ConfigurationElement());
    registerImporter(null, "PolicyTemplate", new ImpExp_PolicyTemplate());
    // Unlike the directory factory, this uses the plain ImpExp_ResourceElement instead of the
    // ID-writing subclass.
    registerImporter(null, "ResourceElement", new ImpExp_ResourceElement());

    // metadata handlers
    registerMetadataHandler(Workflow.class, null, new DefaultMetadata());
    registerMetadataHandler(ScriptModule.class, null, new DefaultMetadata());
    registerMetadataHandler(ConfigurationElement.class, null, new DefaultMetadata());
    registerMetadataHandler(PolicyTemplate.class, null, new DefaultMetadata());
    registerMetadataHandler(ResourceElement.class, null, new DefaultMetadata());
    // This entry has a null class and the "*" extension key, alongside the per-class entries
    // above.
    registerMetadataHandler(null, "*", new DefaultMetadata());
  }
}
