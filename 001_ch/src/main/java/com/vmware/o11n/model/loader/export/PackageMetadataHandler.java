/*
 * Turns a package model into a flat Properties object holding its id and name, plus the owner,
 * description and used plugins when present.
 */
package com.vmware.o11n.model.loader.export;

import ch.dunes.model.pkg.PackagePluginUsage;

import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

/**
 * Export of the metadata describing a dunes package.
 */
public class PackageMetadataHandler extends AbstractMetadataHandler<ch.dunes.model.pkg.Package>
{
	protected static final String		META_PACKAGE_DESCRIPTION = "pkg-description";
	protected static final String   	META_PACKAGE_NAME = "pkg-name";
	protected static final String 		META_PACKAGE_ID = "pkg-id";
	
    @Override
	public Properties getMetadataFromModel(ch.dunes.model.pkg.Package element)
    {
    	Properties prop = new Properties();
		prop.setProperty(META_PACKAGE_ID,          element.getId());
		prop.setProperty(META_PACKAGE_NAME, 	   element.getName());
		// Owner and description are set only when non-null, because Properties (a Hashtable)
		// throws on a null value. Id and name are set unconditionally, so they must be non-null.
		if (element.getOwner() != null)
		{
			prop.setProperty("pkg-owner",   element.getOwner());
		}
		if (element.getDescription() != null)
		{
			prop.setProperty(META_PACKAGE_DESCRIPTION, element.getDescription());
		}
		
		// Used plugins are stored as "name#minVersion" entries separated by commas
		Collection<PackagePluginUsage> used = element.getUsedPlugin();
		if (used != null)
		{
			StringBuilder builder = new StringBuilder();
			for (Iterator<PackagePluginUsage> i = used.iterator(); i.hasNext();)
			{
				PackagePluginUsage packagePluginUsage = i.next();
				builder.append(packagePluginUsage.getPluginName());
				builder.append("#");
				builder.append(packagePluginUsage.getPluginMinVersion());
				// Commas go only between entries: two usages give "a#1.0,b#2.0". An empty
				// collection still writes "used-plugins" as an empty string, while a null
				// collection leaves the key out.
				if (i.hasNext())
				{
					builder.append(",");
				}
			}
			prop.setProperty("used-plugins", builder.toString());
		}
        
        return prop;
    }
}
