package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;

/**
 * Converts numbers. The object form is a Double; any Number is written with its own toString.
 */
public class NumberConvertor implements Convertor {

	/**
	 * Null or blank text gives null. Text that is not a number throws NumberFormatException.
	 */
	public Object toObject(String value, IObjectFactory factory, ConvertorContext context) throws ConvertorException {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		return Double.valueOf(value.trim());
	}

	public void toString(StringBuffer buffer, Object value, ConvertorContext context) throws ConvertorException {
		if (value instanceof Number) {
			buffer.append(value.toString());
		} else {
			throw new ConvertorException("Not a number : " + value);
		}
	}
}
