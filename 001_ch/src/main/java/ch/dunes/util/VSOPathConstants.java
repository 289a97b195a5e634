package ch.dunes.util;

/**
 * Locations of the server installation.
 */
public class VSOPathConstants {

	private VSOPathConstants() {
	}

	/**
	 * @return the application server root, the working directory (as for the configuration files,
	 *         which sit in its "conf" folder)
	 */
	public static String getAppServerPath() {
		return System.getProperty("user.dir");
	}
}
