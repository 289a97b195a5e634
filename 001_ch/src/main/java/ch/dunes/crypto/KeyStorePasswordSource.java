package ch.dunes.crypto;

/**
 * Gives the passphrase that opens a keystore and the private keys it holds.
 */
public interface KeyStorePasswordSource {

	public char[] getKeyStorePassPhrase();
}
