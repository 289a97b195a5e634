/*
 * Reads text as a String and writes String and Character values as their text.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;

public class StringConvertor implements Convertor {

    public StringConvertor() {
    }

    public Object toObject( String value, IObjectFactory factory, ConvertorContext context ) throws ConvertorException
    {
        // Concatenating with the empty string turns a null value into the text "null" rather than
        // returning null.
        return "" + value;
    }

    public void toString( StringBuffer buffer, Object value, ConvertorContext context )
    {
        // Values of any other type append nothing to the buffer.
        if( value instanceof String )
        {
            buffer.append( ( String ) value );
        }
        else if( value instanceof Character )
        {
            buffer.append( ( ( Character )value ).toString() );
        }
    }

}
