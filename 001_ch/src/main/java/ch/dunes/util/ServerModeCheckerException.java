package ch.dunes.util;

/**
 * A licence or server mode check failed.
 */
public class ServerModeCheckerException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerModeCheckerException(String message) {
		super(message);
	}

	public ServerModeCheckerException(String message, Throwable cause) {
		super(message, cause);
	}
}
