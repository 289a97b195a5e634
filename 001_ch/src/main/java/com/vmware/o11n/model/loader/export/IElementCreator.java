/*
 * Creates a new element with the given name; creation can fail with UUIDGenerationException.
 */
package com.vmware.o11n.model.loader.export;

import ch.dunes.model.IPackageable;

import com.vmware.o11n.model.loader.project.UUIDGenerationException;

public interface IElementCreator<T extends IPackageable>
{
	
	T createNewElement(String name) throws UUIDGenerationException;
	
}
