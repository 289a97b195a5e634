package ch.dunes.vso.sdk.ssl;

import ch.dunes.vso.sdk.keystore.IKeystoreCache;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * SSL service offered to plug-ins (registered under this interface's full name): SSL contexts
 * that trust the server's CA certificates, the server's key stores and key managers, and a host
 * name verifier.
 */
public interface ISslService {

	/**
	 * @return a context of the protocol (e.g. "TLS") that offers no client certificate
	 */
	SSLContext newSslContext(String protocol) throws NoSuchAlgorithmException;

	/**
	 * @return a context of the protocol that offers the keys of the given key managers
	 */
	SSLContext newSslContext(String protocol, KeyManager[] keyManagers) throws NoSuchAlgorithmException,
			UnrecoverableKeyException, CertificateException, InvalidKeySpecException, KeyStoreException, IOException;

	/**
	 * @return a context of the protocol that offers the keys of the key store
	 */
	SSLContext newSslContext(String protocol, KeyStore keyStore, char[] keystorePass) throws NoSuchAlgorithmException,
			UnrecoverableKeyException, CertificateException, InvalidKeySpecException, KeyStoreException, IOException;

	/**
	 * @return the server key store of that id, or null when no datasource is configured
	 */
	KeyStore getKeystore(String keystoreId) throws KeyStoreException;

	/**
	 * @param keyId URL-encoded URI naming the key store (host) and the key (path)
	 * @return the key managers of that key, or null when no datasource is configured
	 */
	KeyManager[] getKeyManagers(String keyId) throws KeyStoreException;

	HostnameVerifier newHostNameVerifier();

	/**
	 * @param key unencrypted PKCS#8 RSA private key
	 * @param certificates X.509 chain, leaf first
	 * @return a key store holding the key with its chain, protected by the password
	 */
	KeyStore createKeystore(byte[] key, byte[] certificates, char[] password) throws CertificateException,
			NoSuchAlgorithmException, InvalidKeySpecException, KeyStoreException, IOException;

	/**
	 * @return the cache of the CA certificates the server trusts
	 */
	IKeystoreCache getCAKeystoreCache();

	/**
	 * @return trust managers that trust the server's CA certificates
	 */
	TrustManager[] getTrustManagers();
}
