package ch.dunes.model.type;

/**
 * Implemented by convertors that can give a human readable form of a value.
 */
public interface Displayable {

	/**
	 * Returns the text shown for a value given in its string form.
	 */
	public String toDisplayValue(String value);

	/**
	 * Returns the text shown for a value given as an object.
	 */
	public String toDisplayValue(Object value);
}
