package ch.dunes.plugin;

/**
 * The plug-in versions recorded as installed on the server, kept as text "version#buildNumber",
 * e.g. "5.1.2#1234".
 */
public final class PluginVersionHelper {

	private static final char SEPARATOR = '#';

	private PluginVersionHelper() {
	}

	/**
	 * A plug-in version: a dotted version ("5.1.2") and a build number.
	 */
	public static class Version {

		private final String m_version;

		private final long m_buildNumber;

		public Version(String version, long buildNumber) {
			m_version = version;
			m_buildNumber = buildNumber;
		}

		public String getVersion() {
			return m_version;
		}

		public long getBuildNumber() {
			return m_buildNumber;
		}
	}

	public static String encodeInstalledVersion(Version version) {
		return (version.getVersion() == null ? "" : version.getVersion()) + SEPARATOR + version.getBuildNumber();
	}

	/**
	 * @return the version recorded, or null for null (nothing recorded); a text without build
	 *         number, or with one that is not a number, gives build number 0
	 */
	public static Version decodeInstalledVersion(String encoded) {
		if (encoded == null) {
			return null;
		}
		int index = encoded.lastIndexOf(SEPARATOR);
		if (index < 0) {
			return new Version(encoded, 0);
		}
		long buildNumber;
		try {
			buildNumber = Long.parseLong(encoded.substring(index + 1).trim());
		} catch (NumberFormatException e) {
			buildNumber = 0;
		}
		return new Version(encoded.substring(0, index), buildNumber);
	}

	/**
	 * Compares the dotted versions number by number (a missing or non-numeric part counts as 0),
	 * then the build numbers.
	 * 
	 * @return a positive value when current is newer than installed (always when nothing is
	 *         installed), 0 when equal, a negative value when older
	 */
	public static long compareInstalledVersion(Version current, Version installed) {
		if (installed == null) {
			return 1;
		}
		String[] currentParts = split(current.getVersion());
		String[] installedParts = split(installed.getVersion());
		for (int i = 0; i < Math.max(currentParts.length, installedParts.length); i++) {
			int compare = Long.compare(part(currentParts, i), part(installedParts, i));
			if (compare != 0) {
				return compare;
			}
		}
		return Long.compare(current.getBuildNumber(), installed.getBuildNumber());
	}

	private static String[] split(String version) {
		return version == null || version.isEmpty() ? new String[0] : version.split("\\.");
	}

	private static long part(String[] parts, int index) {
		if (index >= parts.length) {
			return 0;
		}
		try {
			return Long.parseLong(parts[index].trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
