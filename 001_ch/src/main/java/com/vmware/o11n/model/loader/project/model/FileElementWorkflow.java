package com.vmware.o11n.model.loader.project.model;

import ch.dunes.model.IPackageable;
import ch.dunes.model.workflow.Workflow;

import java.io.File;

/**
 * A file of the project tree holding a workflow.
 */
public class FileElementWorkflow extends FileElementFile<Workflow> {

	public FileElementWorkflow(FileElementDir<IPackageable> parent, File f) {
		super(parent, f);
	}
}
