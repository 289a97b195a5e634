/*
 * Defines two-way conversion between a string and an object; the string form is appended to a
 * caller-supplied buffer rather than returned.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;

/**
 *
 * Generic interface for Object/ String converion
 *
 */
public interface Convertor {

	public Object toObject( String value, IObjectFactory factory, ConvertorContext context ) throws ConvertorException;
	public void toString( StringBuffer buffer,Object value, ConvertorContext context ) throws ConvertorException;
}
