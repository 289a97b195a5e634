package ch.dunes.vso.sdk.keystore;

/**
 * Cache of the CA certificates the server trusts, offered to plug-ins (registered under this
 * interface's full name) and returned by the SSL service.
 */
public interface IKeystoreCache {
}
