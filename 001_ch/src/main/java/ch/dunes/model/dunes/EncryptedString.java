/*
 * Keeps a value as plain text and calls EncryptHelper on every getEncryptedText call;
 * fromEncrypted decrypts its input first, and toString returns a fixed mask rather than the value.
 */
package ch.dunes.model.dunes;

import ch.dunes.util.EncryptHelper;

public class EncryptedString {
	private final String plainText;
	
	public static EncryptedString fromEncrypted(String encrypted) {
		return new EncryptedString(EncryptHelper.decrypt(encrypted));
	}
	
	public EncryptedString(final String plainText) {
		this.plainText = plainText;
	}
	
	public String getPlainText() {
		return this.plainText;
	}
	
	public String getEncryptedText() {
		return EncryptHelper.encrypt(this.plainText);
	}
	
	@Override
	public String toString() {
		return "EncryptedString: *******";
	}
}
