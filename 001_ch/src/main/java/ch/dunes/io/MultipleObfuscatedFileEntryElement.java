package ch.dunes.io;

/**
 * An entry holding the content of an element, stored under "elements/".
 */
public class MultipleObfuscatedFileEntryElement extends MultipleObfuscatedFileEntry {

	public MultipleObfuscatedFileEntryElement(String type, String id) {
		super(MultipleObfuscatedFileManager.ELEMENTS, type, id);
	}
}
