package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;

/**
 * Convert a Boolean into a String or vice versa
 */
public class BooleanConvertor implements Convertor
{

	/**
	 * Convert a String to and object of class Boolean
	 */
	public Object toObject(String value, IObjectFactory factory, ConvertorContext context) throws ConvertorException
	{
		// Boolean.valueOf gives false for null or any text other than "true" in any case.
		Object ret = null;
		try
		{
			ret =  Boolean.valueOf(value);
		}
		catch (Exception e)
		{
			// just to be sure it's not null
			ret = Boolean.FALSE;
		}
		return ret;
	}


	
	public void toString( StringBuffer buffer,Object value, ConvertorContext context)
	{
		// Null is written as "false", so it reads back as Boolean.FALSE rather than null.
		if (value == null)
			buffer.append(Boolean.FALSE.toString());
		else
			buffer.append( value.toString() );
	}

}
