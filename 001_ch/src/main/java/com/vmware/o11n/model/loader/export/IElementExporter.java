/*
 * Writes an element into a directory, returning the produced file, or to a given file;
 * allowOverwrite governs replacing existing files.
 */
package com.vmware.o11n.model.loader.export;

import java.io.File;
import java.io.IOException;

public interface IElementExporter<T> {
	public File exportObjectInDirectory(final T object, final File directory, boolean allowOverwrite) throws IOException;

	public void writeObject(final T object, final File file, boolean allowOverwrite) throws IOException;
}
