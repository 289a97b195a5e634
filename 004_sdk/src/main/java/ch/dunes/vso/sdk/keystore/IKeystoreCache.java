package ch.dunes.vso.sdk.keystore;

import java.security.KeyStore;

/**
 * Cache of the CA certificates the server trusts, offered to plug-ins (registered under this
 * interface's full name) and returned by the SSL service.
 */
public interface IKeystoreCache {

	/**
	 * @return a keystore of the trusted certificates
	 */
	KeyStore getKeyStore();
}
