package ch.dunes.model;

/**
 * Thrown when an object is removed from a factory it is not registered to.
 */
public class NotRegisteredException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an NotRegisteredException with no detail message.
	 */
	public NotRegisteredException() {
		super();
	}

	/**
	 * Constructs an NotRegisteredException with the specified detail message.
	 * 
	 * @param detailMessage
	 *            the detail message.
	 */
	public NotRegisteredException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Constructs an NotRegisteredException with the specified cause.
	 * 
	 * @param throwable
	 *            the cause.
	 */
	public NotRegisteredException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Constructs an NotRegisteredException with the specified detail message and cause.
	 * 
	 * @param detailMessage
	 *            the detail message.
	 * @param throwable
	 *            the cause.
	 */
	public NotRegisteredException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
