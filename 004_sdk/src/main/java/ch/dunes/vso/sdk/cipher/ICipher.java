package ch.dunes.vso.sdk.cipher;

/**
 * Encryption offered to plug-ins (registered under this interface's full name), with the same
 * scheme as the server's own secrets.
 */
public interface ICipher {

	String encrypt(String plainText);

	String decrypt(String encText);
}
