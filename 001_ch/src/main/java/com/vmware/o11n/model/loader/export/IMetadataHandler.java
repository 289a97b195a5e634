/*
 * Produces element metadata from a model object or from a disk location, and merges model metadata
 * into an existing set.
 */
package com.vmware.o11n.model.loader.export;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public interface IMetadataHandler<T> {

	public Properties getMetadataFromModel(final T element);

	public Properties loadMetadataFromLocation(final File location, final String categoryPath) throws IOException;

	public void postProcessMetadataForModel(T element, Properties existing);

}
