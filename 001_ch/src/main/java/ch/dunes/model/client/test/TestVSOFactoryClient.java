package ch.dunes.model.client.test;

import ch.dunes.model.client.VSOFactoryClient;

/**
 * Factory client for tests and tools working in the same JVM; subclasses answer some calls
 * themselves without a server.
 */
public class TestVSOFactoryClient extends VSOFactoryClient
{
    public TestVSOFactoryClient()
    {
        super(false);
    }
}
