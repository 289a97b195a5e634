/*
 * Produces random version 4 UUID strings through java.util.UUID; createUUID declares
 * UUIDGenerationException but never throws it.
 */
package com.vmware.o11n.model.loader.project;

import java.util.UUID;

public class SimpleUUIDGenerator implements IUUIDGenerator {

	public SimpleUUIDGenerator() {}

	@Override
	public String createUUID() throws UUIDGenerationException {
		return UUID.randomUUID().toString();
	}

}
