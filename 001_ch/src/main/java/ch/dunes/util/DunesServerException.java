package ch.dunes.util;

/**
 * Failure of a server operation, reported to the caller with its message and cause.
 */
public class DunesServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public DunesServerException() {
		super();
	}

	public DunesServerException(String message) {
		super(message);
	}

	public DunesServerException(String message, Throwable cause) {
		super(message, cause);
	}

	public DunesServerException(Throwable cause) {
		super(cause);
	}
}
