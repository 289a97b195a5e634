package ch.dunes.util;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of setting values with AES/GCM. The key is the server's own: it is read
 * from "conf/encrypt.key" under the application server root, and made there on first use. The
 * encrypted form is Base64 of the 12-byte IV followed by the cipher text and its tag.
 */
public class EncryptHelper {

	private static final String KEY_FILE = "conf/encrypt.key";
	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private static SecretKey s_key;

	private EncryptHelper() {
	}

	/**
	 * @return the encrypted form; null stays null
	 */
	public static String encrypt(String plainText) {
		if (plainText == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv)
					.put(encrypted).array());
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException("Unable to encrypt", e);
		}
	}

	/**
	 * @return the plain text of a value made by {@link #encrypt(String)}; null stays null
	 * @throws IllegalArgumentException
	 *             when the value was not encrypted with this server's key or was altered
	 */
	public static String decrypt(String encText) {
		if (encText == null) {
			return null;
		}
		try {
			byte[] data = Base64.getDecoder().decode(encText.trim());
			if (data.length < IV_LENGTH + TAG_BITS / 8) {
				throw new IllegalArgumentException("Not an encrypted value");
			}
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalArgumentException("Unable to decrypt value", e);
		}
	}

	private static synchronized SecretKey getKey() throws IOException, GeneralSecurityException {
		if (s_key == null) {
			File file = new File(VSOPathConstants.getAppServerPath(), KEY_FILE);
			if (!file.exists()) {
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(128);
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), generator.generateKey().getEncoded());
			}
			s_key = new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
		}
		return s_key;
	}
}
