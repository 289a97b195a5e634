package ch.dunes.model.client;

/**
 * Client of a remote server (remote sub-workflows, packages read from a server): a
 * {@link VSOClientFactoryClient} connected over HTTPS with a user token.
 */
public class VSORemoteClientFactoryClient extends VSOClientFactoryClient
{
}
