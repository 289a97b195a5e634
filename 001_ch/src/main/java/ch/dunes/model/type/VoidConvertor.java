package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;

/**
 * Empty convertor use to define void type.
 */
public class VoidConvertor implements Convertor {

    public VoidConvertor() {
        super();
    }

    /**
     * Always return null object.
     */
    public Object toObject(String value, IObjectFactory factory,
            ConvertorContext context) throws ConvertorException {
        // Every string converts to null, and every object is written as the "__NULL__" marker, so
        // a string written by toString does not come back as its object.
        return null;
    }

    public void toString(StringBuffer buffer, Object value,
            ConvertorContext context) throws ConvertorException {
        buffer.append("__NULL__");
    }

}
