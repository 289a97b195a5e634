package ch.dunes.crypto;

/**
 * The passphrase of a keystore kept in a {@link KeyStoreDatasource} with no password of its own:
 * made of the id that selects the keystore and of the keystore's name, so that each keystore of the
 * datasource opens with a passphrase of its own.
 */
public class DefaultPasswordSource implements KeyStorePasswordSource {

	private final String keystoreId;
	private final String keystoreName;

	/**
	 * @param keystoreId the id the keystore is selected with
	 * @param keystoreName the name the datasource gives the keystore (may be null)
	 */
	public DefaultPasswordSource(String keystoreId, String keystoreName) {
		this.keystoreId = keystoreId;
		this.keystoreName = keystoreName;
	}

	@Override
	public char[] getKeyStorePassPhrase() {
		return (keystoreName == null ? keystoreId : keystoreId + ":" + keystoreName).toCharArray();
	}
}
