package com.vmware.o11n.model.loader.project.model;

import ch.dunes.model.IPackageable;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * A file of the project tree holding one element.
 */
public class FileElementFile<T extends IPackageable> extends FileElement<T> {

	public FileElementFile(FileElementDir<IPackageable> parent, File f) {
		super(parent, f);
	}

	@Override
	public void deleteFile() throws IOException {
		FileUtils.forceDelete(getFile());
	}

	@Override
	public FileElement<T> copyTo(FileElementDir<IPackageable> target) throws IOException {
		return copy(this, target);
	}

	/**
	 * Copies the file or directory of the element into the target directory; an existing one of
	 * the same name there is refused.
	 */
	@SuppressWarnings("unchecked")
	static <T extends IPackageable> FileElement<T> copy(FileElement<T> element, FileElementDir<IPackageable> target) throws IOException {
		File copy = new File(target.getFile(), element.getName());
		if (copy.exists()) {
			throw new IOException("A file with the same name already exist : " + copy.getAbsolutePath());
		}
		FileUtils.copyToDirectory(element.getFile(), target.getFile());
		return (FileElement<T>) FileElementFactory.newFactory().createFileElement(target, copy);
	}
}
