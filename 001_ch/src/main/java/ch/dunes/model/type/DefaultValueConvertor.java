/*
 * Converts between text and DefaultValue objects, using the DefaultValue constructor for parsing
 * and toStringValue for output.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;

/**
 * A defaultvalue converter.
 */
public class DefaultValueConvertor implements Convertor, Displayable {
	public static final String TYPE_VALUE = "__DefaultValue";

	public DefaultValueConvertor() {
	}

	@Override
	public Object toObject(final String value, final IObjectFactory factory,final ConvertorContext context) throws ConvertorException {
		// Null gives null. A RuntimeException from the constructor becomes a ConvertorException
		// with the original as its cause.
		if (value != null) {
			try {
				return new DefaultValue(value);
			} catch (final RuntimeException e) {
				throw new ConvertorException(e.getMessage(), e);
			}
		} else {
			return null;
		}
	}

	@Override
	public void toString(final StringBuffer buffer, final Object value, final ConvertorContext context) throws ConvertorException {
		if (value instanceof DefaultValue) {
			buffer.append(((DefaultValue) value).toStringValue());
		} else {
			throw new ConvertorException("Not a DefaultValue");
		}
	}

	@Override
	public String toDisplayValue(final String value) {
		// Returns the text after the last pipe, so a|b shows b. With no pipe, the whole text is
		// shown.
		final int last  = value.lastIndexOf('|');
		if (last == -1 || last >= value.length()) {
			return value;
		} else {
			return value.substring(last + 1);
		}
	}

	@Override
	public String toDisplayValue(final Object value) {
		if (value instanceof DefaultValue) {
			final DefaultValue val = (DefaultValue) value;
			// A DefaultValue shows its content value. Any other object shows as empty text.
			return val.getContentValue();
		} else {
			return "";
		}
	}
}
