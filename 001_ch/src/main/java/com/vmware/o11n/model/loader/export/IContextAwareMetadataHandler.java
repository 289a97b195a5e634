/*
 * Adds overloads of the metadata methods that also receive the ModuleLoader and the
 * CategoryFolder. The adapters shown drop the loader and use only the category's path.
 */
package com.vmware.o11n.model.loader.export;

import com.vmware.o11n.model.loader.CategoryFolder;
import com.vmware.o11n.model.loader.ModuleLoader;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Metadata handler that is aware of project's context.
 */
public interface IContextAwareMetadataHandler<T>
	extends IMetadataHandler<T>
{
	public Properties getMetadataFromModel(ModuleLoader loader, T element);
	public Properties loadMetadataFromLocation(ModuleLoader loader, File location, CategoryFolder category) throws IOException;
}
