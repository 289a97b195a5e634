/*
 * Default metadata handler. It builds Properties from an element's type name, id and name, and
 * returns no metadata from disk. It merges model-derived values into existing metadata without
 * replacing any.
 */
package com.vmware.o11n.model.loader.export;

import ch.dunes.model.IPackageable;
import ch.dunes.model.dunes.DunesObject;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractMetadataHandler<T extends IPackageable>
implements IMetadataHandler<T>
{

	protected final Logger log = LoggerFactory.getLogger(getClass());

	public Properties getMetadataFromModel( final T element) {
		final Properties props = new Properties();
		if(element instanceof DunesObject)
			props.setProperty(Constants.META_TYPE,((DunesObject)element).getDunesObjectName());
		// A null id or name is skipped because Properties, being a Hashtable, rejects null values.
		if(element.getId()!=null)
			props.setProperty(Constants.META_ID, element.getId());
		if(element.getName()!=null)
			props.setProperty(Constants.META_NAME, element.getName());
		return props;
	}

	public Properties loadMetadataFromLocation(final File location, final String path) throws IOException {
		return new Properties();
	}

	/**
	 * Existing entries win: if existing has id x and the model has id y, id stays x. Only missing
	 * keys are added.
	 */
	public void postProcessMetadataForModel(T element, final Properties existing)
	{
		final Properties props = getMetadataFromModel(element);
		for (Object key : props.keySet())
		{
			if (!existing.containsKey(key))
				existing.put(key, props.get(key));
		}
	}

}
