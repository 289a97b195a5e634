package ch.dunes.scripting.server.locking;

/**
 * Thrown when a lock request is not valid, e.g. its id is too long for the lock table.
 */
public class LockException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public LockException(String message) {
		super(message);
	}
}
