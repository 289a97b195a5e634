package ch.dunes.util;

/**
 * Text that is not an object reference in the form {@link URI} reads.
 */
public class MalformedURIException extends Exception {

	private static final long serialVersionUID = 1L;

	public MalformedURIException(String message) {
		super(message);
	}

	public MalformedURIException(String message, Throwable cause) {
		super(message, cause);
	}
}
