package com.vmware.o11n.model.loader.project.model;

import ch.dunes.model.IPackageable;
import ch.dunes.model.dunes.ScriptModule;

import java.io.File;

/**
 * A file of the project tree holding an action (script module).
 */
public class FileElementAction extends FileElementFile<ScriptModule> {

	public FileElementAction(FileElementDir<IPackageable> parent, File f) {
		super(parent, f);
	}
}
