package ch.dunes.model.type;

/**
 * Thrown when no convertor is known for a type.
 */
public class UnsupportedTypeException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String type;

	/**
	 * @param type
	 *            the type that is not supported, or a text telling why it is not.
	 */
	public UnsupportedTypeException(String type) {
		super("Unsupported type : " + type);
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
