package ch.dunes.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.cert.X509Certificate;

/**
 * The keystore operations package files need: the identity of this server (its "self" key entry),
 * signing with it, decrypting what was encrypted for it, and the certificates it knows and trusts.
 */
public interface IKeystoreManager {

	/**
	 * @return the X500 name of the self certificate, or null if the keystore has no key entry
	 */
	public String getSelfName() throws KeyStoreException;

	/**
	 * @return the certificate of the keystore whose subject is the given name, or null
	 */
	public X509Certificate getCertificateWithName(Principal name) throws KeyStoreException;

	/**
	 * Signs data with the self private key.
	 */
	public byte[] createSignature(byte[] data) throws GeneralSecurityException;

	public boolean isSelfCertificate(X509Certificate cert) throws KeyStoreException;

	/**
	 * @return true if the keystore holds this very certificate
	 */
	public boolean hasCertificate(X509Certificate cert) throws KeyStoreException;

	/**
	 * @return true if the keystore holds the certificate or the certificate that signed it
	 */
	public boolean isTrusted(X509Certificate cert) throws KeyStoreException;

	/**
	 * Decrypts with the self private key what a sender encrypted with the self public key (see
	 * {@link KeyStoreManager#createPublicKeyCipherEncrypter}).
	 */
	public void decrypteFromConsumer(InputStream in, OutputStream out) throws IOException, GeneralSecurityException;
}
