package ch.dunes.model.pkg.impexp;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class EncodingUtil {

	/**
	 * Encodes each string in the list and joins the encoded strings with a dot.
	 * 
	 * @param strs
	 *            a list of strings to join
	 * @return joined encoded strings
	 */
	public static String join(List<String> strs) {
		if (strs == null || strs.isEmpty())
			return "";

		return strs.stream().map(str -> encode(str)).collect(Collectors.joining("."));
	}

	/**
	 * Splits the string by dots and decodes each of the encoded strings.
	 * 
	 * @param str
	 *            an encoded dot joined string
	 * @return a list of split and decoded strings
	 */
	public static List<String> split(String str) {
		if (str == null || str.length() == 0)
			return new ArrayList<String>();

		return Stream.of(str.split("\\.")).map(s -> decode(s)).collect(Collectors.toList());
	}

	/**
	 * Encodes string to BASE64 representation with UTF8 encoding.
	 * 
	 * @param s
	 *            string to encode
	 * @return encoded string of <code>s</code>
	 */
	private static String encode(String s) {
		if (s == null) {
			throw new RuntimeException("Encoded string cannot be null.");
		} else {
			try {
				return new String(Base64.getEncoder().encode(s.getBytes("UTF-8")), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("Failed to encode string.", e);
			}
		}
	}

	/**
	 * Decodes string from BASE64 representation to UTF8 string representation.
	 * 
	 * @param s
	 *            string to decode
	 * @return decoded string of <code>s</code>
	 */
	private static String decode(String s) {
		if (s == null) {
			throw new RuntimeException("Decoded string cannot be null.");
		} else {
			try {
				return new String(Base64.getDecoder().decode(s.getBytes("UTF-8")), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("Failed to decode string.", e);
			}
		}
	}

}
