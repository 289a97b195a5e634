package ch.dunes.util.security;

/**
 * Where a session with the server comes from.
 */
public enum AccessPointType {
	/**
	 * A client program connecting remotely.
	 */
	client,
	/**
	 * The server itself, e.g. a workflow or policy acting for its user.
	 */
	internal
}
