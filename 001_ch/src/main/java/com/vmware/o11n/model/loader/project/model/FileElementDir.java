package com.vmware.o11n.model.loader.project.model;

import ch.dunes.model.IPackageable;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * A directory of the project tree; its children are the files and directories in it.
 */
public class FileElementDir<T extends IPackageable> extends FileElement<T> {

	public FileElementDir(FileElementDir<IPackageable> parent, File f) {
		super(parent, f);
	}

	/**
	 * Deletes the directory with everything in it.
	 */
	@Override
	public void deleteFile() throws IOException {
		FileUtils.forceDelete(getFile());
	}

	/**
	 * Copies the directory with everything in it into the target directory.
	 */
	@Override
	public FileElement<T> copyTo(FileElementDir<IPackageable> target) throws IOException {
		return FileElementFile.copy(this, target);
	}
}
