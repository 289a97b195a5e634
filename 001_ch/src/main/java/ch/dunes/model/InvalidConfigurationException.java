/*
 * Checked exception that carries only a text message about invalid configuration.
 */
package ch.dunes.model;

public class InvalidConfigurationException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidConfigurationException(String text) {
		super(text);
	}
}
