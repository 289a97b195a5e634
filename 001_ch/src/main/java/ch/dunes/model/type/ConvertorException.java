package ch.dunes.model.type;

/**
 * Thrown when a value cannot be converted between its string form and its object form.
 */
public class ConvertorException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConvertorException() {
		super();
	}

	public ConvertorException(String message) {
		super(message);
	}

	public ConvertorException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConvertorException(Throwable cause) {
		super(cause);
	}
}
