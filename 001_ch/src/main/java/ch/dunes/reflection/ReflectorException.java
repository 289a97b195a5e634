package ch.dunes.reflection;

/**
 * An expression of the {@link Reflector} that cannot be parsed or evaluated.
 */
public class ReflectorException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReflectorException(String message, Throwable cause) {
		super(message, cause);
	}
}
