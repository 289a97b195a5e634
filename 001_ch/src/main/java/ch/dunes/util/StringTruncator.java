package ch.dunes.util;

/**
 * Cuts text to a column length.
 */
public class StringTruncator {

	private StringTruncator() {
	}

	/**
	 * Same as {@link StringUtil#truncate(String, int)}.
	 */
	public static String truncate(String value, int maxLength) {
		return StringUtil.truncate(value, maxLength);
	}
}
