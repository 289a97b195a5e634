/*
 * Returns a new SimpleUUIDGenerator on each call, typed as IUUIDGenerator.
 */
package com.vmware.o11n.model.loader.project;

public class UUIDGeneratorFactory {

    public static IUUIDGenerator createUUIDGenerator() {
        return new SimpleUUIDGenerator();
    }

}
