package ch.dunes.vso.sdk.api;

/**
 * Thrown by a plug-in when its licence is missing or not valid.
 */
public class PluginLicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public PluginLicenseException(String message) {
		super(message);
	}
}
