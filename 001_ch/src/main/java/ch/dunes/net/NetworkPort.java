package ch.dunes.net;

/**
 * The network ports of the server.
 */
public final class NetworkPort {

	/**
	 * The system property that sets the HTTPS port of the server.
	 */
	public static final String HTTPS_PORT_PROPERTY = "ch.dunes.https-server.port";

	private static final int DEFAULT_HTTPS_PORT = 8281;

	private NetworkPort() {
	}

	/**
	 * @return the HTTPS port clients reach the server on: the system property
	 *         "ch.dunes.https-server.port", else 8281
	 */
	public static int getServerHttpsPort() {
		return Integer.getInteger(HTTPS_PORT_PROPERTY, DEFAULT_HTTPS_PORT);
	}
}
