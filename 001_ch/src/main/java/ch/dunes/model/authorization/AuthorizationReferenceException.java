package ch.dunes.model.authorization;

import ch.dunes.util.DunesServerException;

/**
 * Exception returned to the client
 *
 */
public class AuthorizationReferenceException extends DunesServerException {
	private static final long serialVersionUID = 1L;

	/**
	 * The empty constructor
	 */
	public AuthorizationReferenceException() {
		super();
	}

	/**
	 * The constructor with customized message and parent
	 *
	 * @param message
	 *            the customized message
	 * @param parent
	 *            the parent exception
	 */
	public AuthorizationReferenceException(String message, Throwable parent) {
		super(message, parent);
	}

	/**
	 * The constructor with customized message
	 *
	 * @param message
	 *            the customized message to set
	 */
	public AuthorizationReferenceException(String message) {
		super(message);
	}

	/**
	 * The constructor with parent
	 *
	 * @param parent
	 *            the parent exception
	 */
	public AuthorizationReferenceException(Throwable parent) {
		// No message is passed; the cause alone carries the failure detail.
		super(null, parent);
	}
}
