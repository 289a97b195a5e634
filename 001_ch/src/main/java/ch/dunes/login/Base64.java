package ch.dunes.login;

/**
 * Base64 (RFC 4648 alphabet, padded) over character arrays. Decoding skips line breaks and other
 * characters outside the alphabet.
 */
public final class Base64 {

	private Base64() {
	}

	public static char[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}

	public static byte[] decode(char[] data) {
		return decode(new String(data));
	}

	public static byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
