package ch.dunes.util;

/**
 * Thrown by an {@link IPropertyBean} for a name that is not one of its properties.
 */
public class NoSuchPropertyException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoSuchPropertyException(String propertyName) {
		super("No such property : " + propertyName);
	}
}
