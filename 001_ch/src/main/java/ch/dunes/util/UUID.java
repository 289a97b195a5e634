package ch.dunes.util;

/**
 * Unique ids for stored rows.
 */
public class UUID {

	private UUID() {
	}

	/**
	 * @return a new random id, unique to every call
	 */
	public static String getDunesUniqueId() {
		return java.util.UUID.randomUUID().toString();
	}
}
