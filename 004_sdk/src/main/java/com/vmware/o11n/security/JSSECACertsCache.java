package com.vmware.o11n.security;

import ch.dunes.vso.sdk.keystore.IKeystoreCache;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Collections;

/**
 * The CA certificates the server trusts, read once: those of the JDK (its "jssecacerts" file when
 * there is one, else "cacerts", as JSSE picks them) and the certificates of the server's keystore,
 * the file named by the system property {@value #KEYSTORE_PROPERTY} opened with the password in
 * {@value #KEYSTORE_PASSWORD_PROPERTY}, when it is set.
 */
public class JSSECACertsCache implements IKeystoreCache {

	public static final String KEYSTORE_PROPERTY = "ch.dunes.https-server.keystore";
	public static final String KEYSTORE_PASSWORD_PROPERTY = "ch.dunes.https-server.keystore.password";

	private static JSSECACertsCache instance;

	private final KeyStore m_keyStore;

	private JSSECACertsCache() {
		try {
			m_keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			m_keyStore.load(null, null);
			File securityDir = new File(System.getProperty("java.home"), "lib" + File.separator + "security");
			File jdkCAs = new File(securityDir, "jssecacerts");
			if (!jdkCAs.isFile()) {
				jdkCAs = new File(securityDir, "cacerts");
			}
			addCertificates(KeyStore.getInstance(jdkCAs, (char[]) null), "");
			KeyStore serverKeystore = loadServerKeystore();
			if (serverKeystore != null) {
				addCertificates(serverKeystore, "server-");
			}
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException("Unable to read the CA certificates", e);
		}
	}

	public static synchronized JSSECACertsCache getInstance() {
		if (instance == null) {
			instance = new JSSECACertsCache();
		}
		return instance;
	}

	/**
	 * @return a keystore of the trusted certificates
	 */
	public KeyStore getKeyStore() {
		return m_keyStore;
	}

	/**
	 * @return the server's keystore, or null when the system property does not name one
	 */
	static KeyStore loadServerKeystore() throws GeneralSecurityException, IOException {
		String path = System.getProperty(KEYSTORE_PROPERTY);
		if (path == null) {
			return null;
		}
		return KeyStore.getInstance(new File(path), System.getProperty(KEYSTORE_PASSWORD_PROPERTY, "").toCharArray());
	}

	/**
	 * Adds the certificate of each entry, the first of the chain for a key entry.
	 */
	private void addCertificates(KeyStore from, String aliasPrefix) throws KeyStoreException {
		for (String alias : Collections.list(from.aliases())) {
			Certificate certificate = from.getCertificate(alias);
			if (certificate != null) {
				m_keyStore.setCertificateEntry(aliasPrefix + alias, certificate);
			}
		}
	}
}
