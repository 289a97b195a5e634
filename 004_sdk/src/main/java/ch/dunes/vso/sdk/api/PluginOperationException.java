package ch.dunes.vso.sdk.api;

/**
 * Thrown by plug-in scripting methods to fail with a message meant for the script; the message is
 * reported as is.
 */
public class PluginOperationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PluginOperationException(String message) {
		super(message);
	}
}
