/*
 * Tests KeyStoreManager's signing and key wrapping against two real PKCS12 keystores, made once
 * per class by the JDK's keytool and kept only in memory. createManager runs keytool in a
 * temporary directory, reads the file's bytes and deletes the file, so each manager loads from a
 * MemoryDatasource. The two identities, self and other, let each test check that a signature or a
 * wrapped key is accepted for its own key pair and refused for the other. createManager is public
 * and static so the package export tests can reuse the same keystore setup.
 */
package ch.dunes.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyStoreManagerTest {

	/**
	 * Serves as keytool's store password and as the manager's password; the supplier hands out a
	 * clone on each call, so clearing a returned array cannot change this one.
	 */
	private static final char[] PASSWORD = "secret".toCharArray();

	/**
	 * Set once in createKeystores; two distinct key pairs are needed so that cross-key refusal can
	 * be tested.
	 */
	private static KeyStoreManager self;
	private static KeyStoreManager other;

	/** Keeps the keystore bytes in memory */
	private static class MemoryDatasource implements KeyStoreDatasource {
		/**
		 * Null means there is no keystore: both exists checks then report false, and
		 * deleteKeystore returns the source to that state.
		 */
		byte[] data;

		MemoryDatasource(byte[] data) {
			this.data = data;
		}

		/**
		 * Ignored, because one in-memory keystore serves every selector.
		 */
		public void setSelector(String... selector) {
		}

		public String getKeyStoreName() {
			return "memory";
		}

		public boolean keyStoreExists() {
			return data != null;
		}

		public boolean keystoreNameExists() {
			return data != null;
		}

		public List<Metadata> listKeystores() {
			return null;
		}

		public byte[] loadKeyStore() {
			return data;
		}

		public void saveKeyStore(byte[] data) {
			this.data = data;
		}

		public void deleteKeystore() {
			data = null;
		}
	}

	/** Makes a keystore holding one RSA key pair with keytool and opens it; other tests use it too */
	public static KeyStoreManager createManager(String dname) throws Exception {
		// Each call gets a fresh temporary directory, so the two keytool runs never write to the
		// same file.
		File dir = Files.createTempDirectory("ksm").toFile();
		File file = new File(dir, "test.p12");
		// Makes a 2048-bit RSA key pair under alias "key", valid for 10 days, with dname as
		// subject; error output is merged into stdout so that any failure text reaches the
		// assertion below.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				"key", "-keyalg", "RSA", "-keysize", "2048", "-dname", dname, "-validity", "10", "-storetype", "PKCS12",
				"-keystore", file.getPath(), "-storepass", new String(PASSWORD)).redirectErrorStream(true).start();
		// All output is read before waitFor, so keytool cannot block on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A nonzero exit code fails the setup, with keytool's output as the message.
		assertEquals(output, 0, process.waitFor());
		byte[] data = Files.readAllBytes(file.toPath());
		// Once its bytes are read the file is deleted, and only the bytes live on in the
		// datasource.
		file.delete();
		dir.delete();
		return KeyStoreManager.createKeyStoreManager(new MemoryDatasource(data), () -> PASSWORD.clone());
	}

	@BeforeClass
	public static void createKeystores() throws Exception {
		// Different common names give distinct certificates; getCommonNameName must return only
		// the CN value, for example "Self Test" from "CN=Self Test, O=Test".
		self = createManager("CN=Self Test, O=Test");
		other = createManager("CN=Other Test, O=Test");
	}

	@Test
	public void signatureIsVerifiedAndTamperingRefused() throws Exception {
		byte[] data = "<workflow id='1'/>".getBytes(StandardCharsets.UTF_8);
		byte[] signature = self.createSignature(data);
		X509Certificate selfCert = self.getSelfCertificate();

		assertTrue(KeyStoreManager.verifySignature(selfCert, signature, data));
		assertEquals("Self Test", KeyStoreManager.getCommonNameName(selfCert));
		assertEquals(selfCert, self.getCertificateWithName(self.getSelfName()));

		// The signature is checked again on a copy with the lowest bit of byte 3 flipped; one
		// changed character must make verification fail.
		byte[] tampered = data.clone();
		tampered[3] ^= 1;
		assertFalse(KeyStoreManager.verifySignature(selfCert, signature, tampered));
		// A genuine signature checked against another key pair's certificate must fail as well.
		assertFalse(KeyStoreManager.verifySignature(other.getSelfCertificate(), signature, data));
		// A null signature yields false rather than an exception.
		assertFalse(KeyStoreManager.verifySignature(selfCert, null, data));

		// A keystore without a key entry has no identity to sign with.
		KeyStoreManager empty = KeyStoreManager.createKeyStoreManager(new MemoryDatasource(null), () -> new char[0]);
		// A datasource holding null reports no keystore, so both identity getters answer null
		// instead of throwing.
		assertNull(empty.getSelfCertificate());
		assertNull(empty.getSelfName());
		// Signing must throw KeyStoreException; returning normally reaches fail.
		try {
			empty.createSignature(data);
			fail("signed without a private key");
		} catch (KeyStoreException expected) {
		}
	}

	@Test
	public void secretKeyEncryptedForTargetDecryptsContent() throws Exception {
		// As a package export does: content under a secret key, the key under the target's public key.
		SecretKey key = KeyStoreManager.getSecretKeyGenerator().generateKey();
		byte[] content = "package content".getBytes(StandardCharsets.UTF_8);
		// The content is encrypted with the symmetric key; only the key's encoded bytes are then
		// encrypted with self's RSA public key, and the result is the passcode.
		byte[] encryptedContent = KeyStoreManager.createSecretKeyCipher(Cipher.ENCRYPT_MODE, key).doFinal(content);
		byte[] passcode = KeyStoreManager.createPublicKeyCipherEncrypter(self.getSelfCertificate().getPublicKey())
				.doFinal(key.getEncoded());

		// As a package import does: the target recovers the key with its private key.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Streams the passcode through self's private key into out, which gives back the raw key
		// bytes.
		self.decrypteFromConsumer(new ByteArrayInputStream(passcode), out);
		// The raw bytes are rebuilt into a DES key through DESKeySpec, which reads the first 8
		// bytes as the key.
		SecretKey recovered = KeyStoreManager.getSecretKeyFactory().generateSecret(new DESKeySpec(out.toByteArray()));
		assertArrayEquals(content,
				KeyStoreManager.createSecretKeyCipher(Cipher.DECRYPT_MODE, recovered).doFinal(encryptedContent));

		// Another owner's private key does not open it.
		try {
			// Either an I/O failure or a crypto failure counts as refusal, since decrypting with
			// the wrong RSA key can fail at different points.
			other.decrypteFromConsumer(new ByteArrayInputStream(passcode), new ByteArrayOutputStream());
			fail("decrypted with the wrong private key");
		} catch (IOException | GeneralSecurityException expected) {
		}
	}
}
