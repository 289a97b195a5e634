/*
 * Builds an element from a file or directory, given metadata already read for it.
 */
package com.vmware.o11n.model.loader.export;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public interface IElementImporter<T> {
	public T loadObjectAtLocation(final File file, final Properties metadata) throws IOException;
}
