package ch.dunes.io;

/**
 * An entry holding information about an element (its category stack, its version history...),
 * stored under "infos/".
 */
public class MultipleObfuscatedFileEntryInfo extends MultipleObfuscatedFileEntry {

	public MultipleObfuscatedFileEntryInfo(String type, String id) {
		super(MultipleObfuscatedFileManager.INFOS, type, id);
	}
}
