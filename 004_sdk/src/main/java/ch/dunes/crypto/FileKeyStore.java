package ch.dunes.crypto;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * One keystore kept in a file, with the password that opens it and its private keys: the server's
 * own keystore, whose first key entry is the server's identity. The selector is not used.
 */
public class FileKeyStore implements KeyStoreDatasource, KeyStorePasswordSource {

	private final File m_file;
	private final String m_password;

	public FileKeyStore(File file, String password) {
		m_file = file;
		m_password = password;
	}

	@Override
	public void setSelector(String... selector) {
	}

	/**
	 * @return the name of the file
	 */
	@Override
	public String getKeyStoreName() {
		return m_file.getName();
	}

	@Override
	public boolean keyStoreExists() {
		return m_file.isFile();
	}

	@Override
	public boolean keystoreNameExists() {
		return keyStoreExists();
	}

	@Override
	public List<Metadata> listKeystores() {
		return keyStoreExists() ? Collections.singletonList(new Metadata(m_file.getPath(), getKeyStoreName()))
				: Collections.<Metadata> emptyList();
	}

	@Override
	public byte[] loadKeyStore() throws IOException {
		return keyStoreExists() ? Files.readAllBytes(m_file.toPath()) : null;
	}

	@Override
	public void saveKeyStore(byte[] data) throws IOException {
		Files.write(m_file.toPath(), data);
	}

	@Override
	public void deleteKeystore() throws IOException {
		Files.deleteIfExists(m_file.toPath());
	}

	@Override
	public char[] getKeyStorePassPhrase() {
		return m_password.toCharArray();
	}
}
