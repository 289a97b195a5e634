package ch.dunes.crypto;

import java.io.IOException;
import java.util.List;

/**
 * Where a keystore is kept. The selector picks one keystore among those the datasource holds; the
 * other methods act on that one.
 */
public interface KeyStoreDatasource {

	/**
	 * Picks the keystore the other methods act on.
	 */
	public void setSelector(String... selector);

	/**
	 * @return the name of the selected keystore
	 */
	public String getKeyStoreName() throws IOException;

	/**
	 * @return true if the selected keystore has been saved
	 */
	public boolean keyStoreExists() throws IOException;

	/**
	 * @return true if a saved keystore carries the name of the selected one
	 */
	public boolean keystoreNameExists() throws IOException;

	/**
	 * @return the keystores held by this datasource
	 */
	public List<Metadata> listKeystores() throws IOException;

	/**
	 * @return the bytes of the selected keystore, or null if it has not been saved
	 */
	public byte[] loadKeyStore() throws IOException;

	/**
	 * Saves the bytes of the selected keystore, replacing the previous ones.
	 */
	public void saveKeyStore(byte[] data) throws IOException;

	public void deleteKeystore() throws IOException;

	/**
	 * Id and name of one keystore of a datasource.
	 */
	public static class Metadata {
		private final String id;
		private final String name;

		public Metadata(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}
}
