package ch.dunes.model;

import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.UnsupportedTypeException;

/**
 * Interface to convert objects from strings and back to objects
 * 
 */
public interface IObjectConvertor
{
    /**
     * Converts an input string to an object of a certain type
     * 
     * @param typeDescription the type description like java:java.lang.String, java:java.lang.
     *        Integer, Server:Package etc.)
     * @param input the input string which represents the value of the object
     * @param factory the factory to retrieve the object from (can be a DunesClientFactory, when
     *        working on a client. This factory is needed to retrieve the corresponding Dunes object
     *        from the server)
     * @param context the ConvertorContext for Runtype to lookup the corresponding type
     * @return the created object from the string
     * @throws ConvertorException if the conversion fails due to security reasons
     * @throws NumberFormatException if the conversion fails due to a invalid string value
     * @throws UnsupportedTypeException if the conversion of the passed type is not supported
     */
    Object toObject( String typeDescription, String input, IObjectFactory factory, ConvertorContext context )
        throws ConvertorException, NumberFormatException,
        UnsupportedTypeException;

    /**
     * Converts an object to a corresponding string representation like "foo,bar" for
     * array:string type. The resulting string is for using in JSON context
     * 
     * @param typeDescription the type description like java:java.lang.String, java:java.lang.
     *        Integer, Server:Package etc.)
     * @param obj the object to convert to string
     * @param context the ConvertorContext for Runtype to lookup the corresponding type. This can
     *        be null.
     * @return the string representation of the object
     * @throws ConvertorException if the conversion fails due to internal reasons
     * @throws UnsupportedTypeException if the conversion of the passed type is not supported
     */
    String toString( String typeDescription, Object obj, ConvertorContext context )
        throws ConvertorException, UnsupportedTypeException;

    /**
     * Converts an object to a corresponding string representation like
     * "foo:string,bar:string" for array:string type. This string representation is typed
     * representation of the passed object
     * 
     * @param obj the object to convert to a string representation
     * @param context the ConvertorContext for Runtype to perform the reverse lookup to retrieve the
     *        corresponding server type for the passed object. This can not be null.
     * @return the string representation of the object
     * @throws ConvertorException if the conversion fails due to internal reasons
     * @throws UnsupportedTypeException if the conversion of the passed type is not supported
     */
    String toTypedString( Object obj, ConvertorContext context )
        throws ConvertorException, UnsupportedTypeException;
}
