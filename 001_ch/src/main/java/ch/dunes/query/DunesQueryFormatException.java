package ch.dunes.query;

/**
 * A query that cannot be evaluated: an unknown or unreadable field, or an expression not
 * understood.
 */
public class DunesQueryFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public DunesQueryFormatException(String message) {
		super(message);
	}

	public DunesQueryFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
