package ch.dunes.vso.sdk.install;

/**
 * Failure of a server-side installation action of a plug-in.
 */
public class InstallationException extends Exception {

	private static final long serialVersionUID = 1L;

	public InstallationException(String message) {
		super(message);
	}

	public InstallationException(String message, Throwable cause) {
		super(message, cause);
	}
}
