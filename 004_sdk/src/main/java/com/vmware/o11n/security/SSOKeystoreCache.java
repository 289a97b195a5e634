package com.vmware.o11n.security;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Collections;
import java.util.List;

/**
 * The private key the server signs in to the sign-in service with (its solution user), read once:
 * the first private key entry by alias of the server's keystore (see {@link JSSECACertsCache}).
 */
public class SSOKeystoreCache {

	private static SSOKeystoreCache instance;

	private final PrivateKey m_ssoKey;

	private SSOKeystoreCache() {
		try {
			m_ssoKey = readFirstKey(JSSECACertsCache.loadServerKeystore());
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException("Unable to read the server's keystore", e);
		}
	}

	public static synchronized SSOKeystoreCache getInstance() {
		if (instance == null) {
			instance = new SSOKeystoreCache();
		}
		return instance;
	}

	/**
	 * @return the key, or null when no server keystore is set or it holds no key
	 */
	public PrivateKey getSSOKey() {
		return m_ssoKey;
	}

	private static PrivateKey readFirstKey(KeyStore keyStore) throws GeneralSecurityException {
		if (keyStore == null) {
			return null;
		}
		List<String> aliases = Collections.list(keyStore.aliases());
		Collections.sort(aliases);
		char[] password = System.getProperty(JSSECACertsCache.KEYSTORE_PASSWORD_PROPERTY, "").toCharArray();
		for (String alias : aliases) {
			if (keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
				return (PrivateKey) keyStore.getKey(alias, password);
			}
		}
		return null;
	}
}
