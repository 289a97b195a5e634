/*
 * Abstraction for producing UUID strings, with failures reported as UUIDGenerationException.
 */
package com.vmware.o11n.model.loader.project;

public interface IUUIDGenerator {
	
	public abstract String createUUID() throws UUIDGenerationException;

}
