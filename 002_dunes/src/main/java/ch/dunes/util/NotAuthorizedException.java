package ch.dunes.util;

/**
 * The user may not do what was asked; a server failure to the callers that report one.
 */
public class NotAuthorizedException extends DunesServerException {

	private static final long serialVersionUID = 1L;

	public NotAuthorizedException(String message) {
		super(message);
	}

	public NotAuthorizedException(String message, Throwable cause) {
		super(message, cause);
	}
}
