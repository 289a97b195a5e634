/*
 * Adapts a TypeConverter to the Convertor and Displayable interfaces for one fixed type name. Each
 * call forwards to the parent with newType as the type.
 */
package ch.dunes.model.type;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.sdk.FinderResult;

/**
 * Class facade for legacy convertor.
 */
public class LegayConverter implements Convertor, Displayable {

    /**
     * Both fields are set only in the constructor. newType must be a type the parent knows, or
     * toObject and toString fail.
     */
    private TypeConverter parentConvertor;
    private String newType;

    public LegayConverter(final TypeConverter parent, final String newType) {
        this.parentConvertor = parent;
        this.newType = newType;
    }

    @Override
    public Object toObject(final String value, final IObjectFactory factory, final ConvertorContext context) throws ConvertorException {
        try {
            // An UnsupportedTypeException is logged as ignored and replaced by a
            // ConvertorException that names newType, without the original as its cause.
            return parentConvertor.toObject(newType, value, factory, context);
        } catch (final UnsupportedTypeException e) {
            IgnoredException.ignore("Chained exception", e);
            throw new ConvertorException("Legacy convertion mapping error, unknown new type : " + newType);
        }
    }

    @Override
    public void toString(final StringBuffer buffer, final Object value,final ConvertorContext  context) throws ConvertorException {
        try {
            parentConvertor.toString(buffer, newType, value, context);
        } catch (final UnsupportedTypeException e) {
            IgnoredException.ignore("Chained exception", e);
            throw new ConvertorException("Legacy convertion mapping error, unknown new type : " + newType);
        }
    }

    @Override
    public String toDisplayValue(final String value) {
        return parentConvertor.toDisplayValue(newType, value);
    }

    @Override
    public String toDisplayValue(final Object value) {
        // A FinderResult shows its own display name. Other objects use the parent's display method
        // that takes no type name.
        if (value instanceof FinderResult) {
            return  ((FinderResult) value).getDisplayName();
        } else {
            return parentConvertor.toDisplayValue(value);
        }

    }
}
