package ch.dunes.io;

import ch.dunes.model.pkg.impexp.PackageFileManager2.PackageEntry;

import java.io.IOException;
import java.util.Properties;

/**
 * One typed entry of a {@link MultipleObfuscatedFileManager} file, identified by its type and id.
 * The content is kept in a package entry named after the kind, type and id, which is how it is
 * stored in the file.
 */
public abstract class MultipleObfuscatedFileEntry {

	private final String type;
	private final String id;
	private final PackageEntry content;
	private String legacyString;
	private final Properties properties = new Properties();

	protected MultipleObfuscatedFileEntry(String kind, String type, String id) {
		this.type = type;
		this.id = id;
		this.content = new PackageEntry(kind + "/" + type + "/" + id);
	}

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public byte[] getContentAsData() {
		return content.getRawData();
	}

	public void setContentAsData(byte[] data) {
		content.setRawData(data);
	}

	/**
	 * The content as text; an entry without data gives its legacy string.
	 */
	public String getContentAsString() {
		String result = content.getDataAsString();
		return result != null ? result : legacyString;
	}

	public void setContentAsString(String value) {
		try {
			content.setDataAsString(value);
		} catch (IOException e) {
			throw new IllegalStateException("Unable to encode the content of entry " + id, e);
		}
	}

	/**
	 * The text form the content had in older files; without one, the content as text.
	 */
	public String getLegacyString() {
		return legacyString != null ? legacyString : getContentAsString();
	}

	public void setLegacyStringContent(String value) {
		this.legacyString = value;
	}

	/**
	 * A copy of the properties attached to this entry while in memory.
	 */
	public Properties getProperties() {
		Properties result = new Properties();
		result.putAll(properties);
		return result;
	}

	public void addProperties(Properties values) {
		properties.putAll(values);
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	PackageEntry getPackageEntry() {
		return content;
	}
}
