/*
 * Exposes an object's log items as a raw, untyped collection.
 */
package ch.dunes.model;

import java.util.Collection;

public interface ILogListing 
{
	public Collection getLogItems();
}
