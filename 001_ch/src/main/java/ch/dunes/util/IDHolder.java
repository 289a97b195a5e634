package ch.dunes.util;

/**
 * An object identified by a string id.
 */
public interface IDHolder {

	String getId();
}
