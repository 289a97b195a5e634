package ch.dunes.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * A Java keystore loaded from a {@link KeyStoreDatasource} and opened with the passphrase of a
 * {@link KeyStorePasswordSource}. Its key entry (the first one by alias if there are several) is
 * this server's identity, the "self" certificate: package and content signatures are made with its
 * private key, and secret keys encrypted for it are decrypted with it. The other entries are the
 * certificates of other owners.
 * <p>
 * Signatures are SHA256withRSA, public-key encryption RSA/ECB/PKCS1Padding and package content is
 * encrypted with a DES secret key (DES/CBC/PKCS5Padding, zero IV, each package has a key of its own).
 */
public class KeyStoreManager implements IKeystoreManager {

	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
	private static final String PUBLIC_KEY_CIPHER = "RSA/ECB/PKCS1Padding";
	private static final String SECRET_KEY_ALGORITHM = "DES";
	private static final String SECRET_KEY_CIPHER = "DES/CBC/PKCS5Padding";

	private final KeyStorePasswordSource passwordSource;
	private final KeyStoreDatasource datasource;
	private KeyStore keystore;

	/**
	 * The keystore is read by {@link #init()}.
	 */
	public KeyStoreManager(KeyStorePasswordSource passwordSource, KeyStoreDatasource datasource) {
		this.passwordSource = passwordSource;
		this.datasource = datasource;
	}

	/**
	 * @return a manager whose keystore is already read from the datasource
	 */
	public static KeyStoreManager createKeyStoreManager(KeyStoreDatasource datasource, KeyStorePasswordSource passwordSource)
			throws IOException, GeneralSecurityException {
		KeyStoreManager manager = new KeyStoreManager(passwordSource, datasource);
		manager.init();
		return manager;
	}

	/**
	 * Reads the keystore from the datasource; a datasource without a saved keystore gives an empty
	 * one, written there by {@link #save()}.
	 */
	public void init() throws IOException, GeneralSecurityException {
		byte[] data = datasource.keyStoreExists() ? datasource.loadKeyStore() : null;
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(data == null ? null : new ByteArrayInputStream(data), passwordSource.getKeyStorePassPhrase());
		keystore = ks;
	}

	/**
	 * Writes the keystore back to the datasource.
	 */
	public void save() throws IOException, GeneralSecurityException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		keystore.store(out, passwordSource.getKeyStorePassPhrase());
		datasource.saveKeyStore(out.toByteArray());
	}

	public KeyStore getKeystore() {
		return keystore;
	}

	/**
	 * @return the alias of the self key entry, or null if the keystore has none
	 */
	private String getSelfAlias() throws KeyStoreException {
		List<String> aliases = Collections.list(keystore.aliases());
		Collections.sort(aliases);
		for (String alias : aliases) {
			if (keystore.isKeyEntry(alias)) {
				return alias;
			}
		}
		return null;
	}

	/**
	 * @return the self certificate, or null if the keystore has no key entry
	 */
	public X509Certificate getSelfCertificate() throws KeyStoreException {
		String alias = getSelfAlias();
		return alias == null ? null : (X509Certificate) keystore.getCertificate(alias);
	}

	@Override
	public String getSelfName() throws KeyStoreException {
		X509Certificate self = getSelfCertificate();
		return self == null ? null : self.getSubjectX500Principal().getName();
	}

	@Override
	public boolean isSelfCertificate(X509Certificate cert) throws KeyStoreException {
		return cert != null && cert.equals(getSelfCertificate());
	}

	/**
	 * @param name an X500 name, as {@link #getSelfName()} gives it
	 */
	public X509Certificate getCertificateWithName(String name) throws KeyStoreException {
		X500Principal wanted = new X500Principal(name);
		for (String alias : Collections.list(keystore.aliases())) {
			Certificate cert = keystore.getCertificate(alias);
			if (cert instanceof X509Certificate && ((X509Certificate) cert).getSubjectX500Principal().equals(wanted)) {
				return (X509Certificate) cert;
			}
		}
		return null;
	}

	@Override
	public X509Certificate getCertificateWithName(Principal name) throws KeyStoreException {
		return getCertificateWithName(name.getName());
	}

	@Override
	public boolean hasCertificate(X509Certificate cert) throws KeyStoreException {
		return keystore.getCertificateAlias(cert) != null;
	}

	@Override
	public boolean isTrusted(X509Certificate cert) throws KeyStoreException {
		if (hasCertificate(cert)) {
			return true;
		}
		for (String alias : Collections.list(keystore.aliases())) {
			Certificate issuer = keystore.getCertificate(alias);
			if (issuer instanceof X509Certificate
					&& ((X509Certificate) issuer).getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
				try {
					cert.verify(issuer.getPublicKey());
					return true;
				} catch (GeneralSecurityException e) {
					// same issuer name, but not the key that signed it
				}
			}
		}
		return false;
	}

	/**
	 * Adds a certificate entry under the alias prefix followed by the certificate's SHA-1
	 * fingerprint, so that each certificate gets an alias of its own. Call {@link #save()} to keep it.
	 *
	 * @throws KeyStoreException if that alias is taken and overrideExisting is false
	 */
	public void importCertificate(X509Certificate cert, String aliasPrefix, boolean overrideExisting)
			throws GeneralSecurityException {
		String alias = aliasPrefix + "-" + getCertFingerPrint("SHA-1", cert).replace(":", "").toLowerCase();
		if (keystore.containsAlias(alias) && !overrideExisting) {
			throw new KeyStoreException("The keystore already holds an entry named " + alias);
		}
		keystore.setCertificateEntry(alias, cert);
	}

	private PrivateKey getSelfPrivateKey() throws GeneralSecurityException {
		String alias = getSelfAlias();
		if (alias == null) {
			throw new KeyStoreException("The keystore has no private key");
		}
		Key key = keystore.getKey(alias, passwordSource.getKeyStorePassPhrase());
		return (PrivateKey) key;
	}

	@Override
	public byte[] createSignature(byte[] data) throws GeneralSecurityException {
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initSign(getSelfPrivateKey());
		signature.update(data);
		return signature.sign();
	}

	/**
	 * @return true if signature is the signature of data made with the private key of cert; false
	 *         if either is missing
	 */
	public static boolean verifySignature(X509Certificate cert, byte[] signature, byte[] data) throws GeneralSecurityException {
		if (signature == null || data == null) {
			return false;
		}
		Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
		verifier.initVerify(cert.getPublicKey());
		verifier.update(data);
		return verifier.verify(signature);
	}

	@Override
	public void decrypteFromConsumer(InputStream in, OutputStream out) throws IOException, GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(PUBLIC_KEY_CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, getSelfPrivateKey());
		out.write(cipher.doFinal(in.readAllBytes()));
	}

	/**
	 * @return a cipher encrypting for the holder of the private key of publicKey
	 */
	public static Cipher createPublicKeyCipherEncrypter(PublicKey publicKey) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(PUBLIC_KEY_CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return cipher;
	}

	/**
	 * @return a generator of the secret keys package content is encrypted with
	 */
	public static KeyGenerator getSecretKeyGenerator() throws NoSuchAlgorithmException {
		return KeyGenerator.getInstance(SECRET_KEY_ALGORITHM);
	}

	/**
	 * @return the factory turning the bytes of a secret key (a DESKeySpec) back into a key
	 */
	public static SecretKeyFactory getSecretKeyFactory() throws NoSuchAlgorithmException {
		return SecretKeyFactory.getInstance(SECRET_KEY_ALGORITHM);
	}

	/**
	 * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
	 */
	public static Cipher createSecretKeyCipher(int mode, SecretKey key) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		Cipher cipher = Cipher.getInstance(SECRET_KEY_CIPHER);
		cipher.init(mode, key, new IvParameterSpec(new byte[8]));
		return cipher;
	}

	/**
	 * @return the common name (CN) of the certificate's subject, or the whole subject name if it has
	 *         none
	 */
	public static String getCommonNameName(X509Certificate cert) throws InvalidNameException {
		String subject = cert.getSubjectX500Principal().getName();
		for (Rdn rdn : new LdapName(subject).getRdns()) {
			if ("CN".equalsIgnoreCase(rdn.getType())) {
				return rdn.getValue().toString();
			}
		}
		return subject;
	}

	/**
	 * @param algorithm a digest algorithm, e.g. "MD5" or "SHA-1"
	 * @return the digest of the encoded certificate as colon separated hexadecimal bytes
	 */
	public static String getCertFingerPrint(String algorithm, X509Certificate cert)
			throws NoSuchAlgorithmException, CertificateEncodingException {
		byte[] digest = MessageDigest.getInstance(algorithm).digest(cert.getEncoded());
		StringBuilder result = new StringBuilder();
		for (byte b : digest) {
			if (result.length() > 0) {
				result.append(':');
			}
			result.append(String.format("%02X", b));
		}
		return result.toString();
	}
}
