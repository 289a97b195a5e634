package ch.dunes.util;

import java.util.Arrays;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

/**
 * String helpers for names and descriptions.
 */
public class StringUtil {

	private StringUtil() {
	}

	/**
	 * @return the first <code>maxLength</code> characters of the value; null stays null
	 */
	public static String truncate(String value, int maxLength) {
		return StringUtils.left(value, maxLength);
	}

	/**
	 * @return true for null, empty or whitespace-only text
	 */
	public static boolean isBlank(String value) {
		return StringUtils.isBlank(value);
	}

	/**
	 * @return true when the text holds at least one non-whitespace character
	 */
	public static boolean hasText(String value) {
		return StringUtils.isNotBlank(value);
	}

	/**
	 * Upper-cases the first letter of each whitespace-separated word, e.g. "virtual machine" gives
	 * "Virtual Machine". Null stays null.
	 */
	public static String toTitleCase(String value) {
		return WordUtils.capitalize(value);
	}

	/**
	 * Splits at each occurrence of the separator, taken literally: "com.acme.util" with "." gives
	 * "com", "acme", "util".
	 */
	public static Vector<String> stringSeparateByString(String value, String separator) {
		return new Vector<String>(Arrays.asList(StringUtils.splitByWholeSeparatorPreserveAllTokens(value, separator)));
	}
}
