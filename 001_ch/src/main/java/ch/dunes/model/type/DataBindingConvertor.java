/*
 * Maps text to a DataBinding and back, using the DataBinding constructor and its toStringValue,
 * and supplies display text.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;

/**
 * A databinding converter does nothing more than return the object constructed from a string.
 *
 */
public class DataBindingConvertor implements Convertor, Displayable {
    public static final String TYPE_VALUE = "__DefaultValue";

    public DataBindingConvertor() {
    }

    @Override
    public Object toObject(final String value, final IObjectFactory factory, final ConvertorContext context) throws ConvertorException {
        // Null text gives null. A RuntimeException from the DataBinding constructor is rethrown as
        // a ConvertorException that keeps the cause.
        if (value != null) {
            try {
                return new DataBinding(value);
            } catch (final RuntimeException e) {
                throw new ConvertorException(e.getMessage(), e);
            }
        }
        return null;
    }

    @Override
    public void toString(final StringBuffer buffer, final Object value, final ConvertorContext context) throws ConvertorException {
        if (value instanceof DataBinding) {
            buffer.append(((DataBinding) value).toStringValue());
        } else {
            // Any value that is not a DataBinding, null included, is rejected instead of being
            // written.
            throw new ConvertorException("Not a DataBinding");
        }
    }

    @Override
    public String toDisplayValue(final String value) {
        // Display text is whatever follows the last pipe: x|y|z shows z, and text without a pipe
        // is returned unchanged.
        final int last  = value.lastIndexOf('|');
        if ((last == -1) || (last >= value.length())) {
            return value;
        }
        return value.substring(last + 1);
    }

    @Override
    public String toDisplayValue(final Object value) {
        if (value instanceof DataBinding) {
            final DataBinding db = (DataBinding) value;
            return db.toDisplayValue();
        } else {
            return "";
        }
    }

}
