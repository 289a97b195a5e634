package com.vmware.o11n.model.loader.project.model;

import ch.dunes.model.IPackageable;
import ch.dunes.model.resource.ResourceElement;

import java.io.File;

/**
 * A file of the project tree holding a resource element.
 */
public class FileElementResource extends FileElementFile<ResourceElement> {

	public FileElementResource(FileElementDir<IPackageable> parent, File f) {
		super(parent, f);
	}
}
