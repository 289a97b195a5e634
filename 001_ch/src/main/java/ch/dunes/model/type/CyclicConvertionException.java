/*
 * A ConvertorException subtype whose four constructors pass their message and cause unchanged to
 * the superclass, so this case can be caught apart from other conversion failures.
 */
package ch.dunes.model.type;

public class CyclicConvertionException extends ConvertorException {

	private static final long	serialVersionUID	= 1L;

	public CyclicConvertionException() {
		super();
	}

	/**
	 * @param message
	 * @param cause
	 */
	public CyclicConvertionException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message
	 */
	public CyclicConvertionException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public CyclicConvertionException(Throwable cause) {
		super(cause);
	}

}
