package ch.dunes.util;

/**
 * Compares and increments dotted versions such as "1.2.3" or "1.0.0.100142".
 */
public class VersionUtil {

	private VersionUtil() {
	}

	/**
	 * Compares part by part, numerically where both parts are numbers, a missing part counting as
	 * 0. A null or empty version is lower than any other.
	 *
	 * @return a negative number, zero or a positive number as v1 is lower than, equal to or higher
	 *         than v2
	 */
	public static int compareVersions(String v1, String v2) {
		boolean empty1 = v1 == null || v1.trim().isEmpty();
		boolean empty2 = v2 == null || v2.trim().isEmpty();
		if (empty1 || empty2) {
			return Boolean.compare(!empty1, !empty2);
		}
		String[] p1 = v1.trim().split("\\.");
		String[] p2 = v2.trim().split("\\.");
		for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
			String a = i < p1.length ? p1[i] : "0";
			String b = i < p2.length ? p2[i] : "0";
			int cmp;
			if (a.matches("\\d+") && b.matches("\\d+")) {
				cmp = new java.math.BigInteger(a).compareTo(new java.math.BigInteger(b));
			} else {
				cmp = a.compareTo(b);
			}
			if (cmp != 0) {
				return cmp < 0 ? -1 : 1;
			}
		}
		return 0;
	}

	/**
	 * Drops a qualifier after the numeric part, e.g. "5.1.0 Debug" or "1.0.0-SNAPSHOT" give "5.1.0"
	 * and "1.0.0"; a plain version is returned unchanged.
	 */
	public static String trimVersion(String version) {
		if (version == null) {
			return null;
		}
		int end = 0;
		while (end < version.length() && (Character.isDigit(version.charAt(end)) || version.charAt(end) == '.')) {
			end++;
		}
		if (end == version.length()) {
			return version;
		}
		while (end > 0 && version.charAt(end - 1) == '.') {
			end--;
		}
		return version.substring(0, end);
	}

	/**
	 * Raises one part of an "x.y.z" version and resets the lower ones: "1.4.7" gives "2.0.0",
	 * "1.5.0" or "1.4.8". Missing parts count as 0, a null or empty version as "0.0.0".
	 */
	public static String increment(String version, VersionIncrement part) {
		int[] parts = new int[3];
		if (version != null && !version.trim().isEmpty()) {
			String[] text = version.trim().split("\\.");
			for (int i = 0; i < Math.min(3, text.length); i++) {
				parts[i] = Integer.parseInt(text[i]);
			}
		}
		parts[part.ordinal()]++;
		for (int i = part.ordinal() + 1; i < 3; i++) {
			parts[i] = 0;
		}
		return parts[0] + "." + parts[1] + "." + parts[2];
	}
}
