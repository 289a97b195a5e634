/*
 * Makes the default metadata handler fit the context-aware interface. The ModuleLoader argument is
 * ignored and the category is passed on only as its path.
 */
package com.vmware.o11n.model.loader.export;

import ch.dunes.model.IPackageable;

import com.vmware.o11n.model.loader.CategoryFolder;
import com.vmware.o11n.model.loader.ModuleLoader;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class AbstractContextAwareMetadataHandler<T extends IPackageable>
extends AbstractMetadataHandler<T>
implements IContextAwareMetadataHandler<T>
{
	public Properties getMetadataFromModel(final ModuleLoader loader, final T element) {
		return super.getMetadataFromModel(element);
	}

	public Properties loadMetadataFromLocation(final ModuleLoader loader, final File location, final CategoryFolder category) throws IOException {
		// category must be non-null, since its path is read before delegating.
		return super.loadMetadataFromLocation(location, category.getPath());
	}

}
