package ch.dunes.vso.sdk;

/**
 * Exception signalling a concurrent invocation of an SDK Java Object.
 */
public class ConcurrentInvocationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConcurrentInvocationException(String message) {
		super(message);
	}

}
