package ch.dunes.io;

import java.io.IOException;

/**
 * The escape encoding of values stored in the model XML files (scripts, attribute values) when
 * they hold characters that XML text would not keep as they are: control characters other than
 * tab and line feed (a carriage return is turned into a line feed by XML parsers) and every
 * character outside printable ASCII, and the "]]>" that would end a CDATA section. Each such
 * character (the '>' of "]]>") is written "\\uXXXX" (four hexadecimal digits of its UTF-16 code
 * unit) and a backslash is written "\\\\"; everything else is kept.
 * {@link #decodeString(String)} undoes {@link #encodeString(String)}.
 */
public final class UnicodeHelper {

	private UnicodeHelper() {
	}

	private static boolean isSpecial(char c) {
		return (c < 0x20 && c != '\t' && c != '\n') || c > 0x7e;
	}

	/**
	 * @return true when the value holds a character that must be encoded; false for null
	 */
	public static boolean hasSpecialCharacters(String value) {
		if (value == null) {
			return false;
		}
		if (value.contains("]]>")) {
			return true;
		}
		for (int i = 0; i < value.length(); i++) {
			if (isSpecial(value.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	public static String encodeString(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder buffer = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\') {
				buffer.append("\\\\");
			} else if (isSpecial(c) || (c == '>' && value.startsWith("]]", i - 2))) {
				buffer.append(String.format("\\u%04x", (int) c));
			} else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	/**
	 * @throws IOException when the value holds a backslash that starts no valid escape
	 */
	public static String decodeString(String value) throws IOException {
		if (value == null) {
			return null;
		}
		StringBuilder buffer = new StringBuilder(value.length());
		int i = 0;
		while (i < value.length()) {
			char c = value.charAt(i);
			if (c != '\\') {
				buffer.append(c);
				i++;
			} else if (i + 1 < value.length() && value.charAt(i + 1) == '\\') {
				buffer.append('\\');
				i += 2;
			} else if (i + 5 < value.length() && value.charAt(i + 1) == 'u') {
				int code = 0;
				for (int j = i + 2; j < i + 6; j++) {
					int digit = Character.digit(value.charAt(j), 16);
					if (digit < 0) {
						throw new IOException("Invalid escape '" + value.substring(i, i + 6) + "' at position " + i);
					}
					code = code * 16 + digit;
				}
				buffer.append((char) code);
				i += 6;
			} else {
				throw new IOException("Invalid escape at position " + i);
			}
		}
		return buffer.toString();
	}
}
