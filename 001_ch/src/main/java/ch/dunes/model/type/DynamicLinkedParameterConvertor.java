package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;

/**
 * Reads and writes the older linked parameter form, see {@link DynamicLinkedParameter}.
 */
public class DynamicLinkedParameterConvertor implements Convertor {

	@Override
	public Object toObject(final String value, final IObjectFactory factory, final ConvertorContext context) throws ConvertorException {
		// Null gives null. Failures in the DynamicLinkedParameter constructor are wrapped in
		// ConvertorException.
		if (value == null) {
			return null;
		}
		try {
			return new DynamicLinkedParameter(value);
		} catch (final RuntimeException e) {
			throw new ConvertorException(e.getMessage(), e);
		}
	}

	@Override
	public void toString(final StringBuffer buffer, final Object value, final ConvertorContext context) throws ConvertorException {
		if (value instanceof DynamicLinkedParameter) {
			buffer.append(((DynamicLinkedParameter) value).toStringValue());
		} else {
			throw new ConvertorException("Not a DynamicLinkedParameter");
		}
	}
}
