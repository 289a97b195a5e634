package ch.dunes.model.type;

/**
 * Thrown when a value is converted to an object the user is not allowed to use.
 */
public class NotAuthorizedConvertionException extends ConvertorException {

	private static final long serialVersionUID = 1L;

	public NotAuthorizedConvertionException(String message) {
		super(message);
	}
}
