package ch.dunes.reflection;

/**
 * The evaluation of an expression of the {@link Reflector} met a null along its path, e.g. "a.b"
 * on an object whose a is null.
 */
public class ReflectorNullException extends ReflectorException {

	private static final long serialVersionUID = 1L;

	public ReflectorNullException(String message, Throwable cause) {
		super(message, cause);
	}
}
