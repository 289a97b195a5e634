/*
 * Converts values of the open 'any' type by recording the concrete type beside the value as a
 * typed string and dispatching both ways through the shared TypeConverter. When the string being
 * read is not typed, it is resolved as a URI, or returned as the raw string if it is not a URI.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.URIGenerator;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;

import org.slf4j.LoggerFactory;

public class AnyConvertor implements Convertor
{
    public Object toObject(String value, IObjectFactory factory, ConvertorContext context) throws ConvertorException
    {
        if (value == null) return null;

        Type.TypeValueHolder valueHolder = Type.fromTypedStringRepresentation(value);
        if (null != valueHolder)
        {
            String type = valueHolder.type;
            String val = valueHolder.value;
            
            try
            {
		        // The pojo type name is matched case-insensitively and passed on in lower case; in
		        // remote mode pojo values yield null instead of being converted.
		        if (type.equalsIgnoreCase("pojo"))
		        {
		            if (context.getMode() == ConvertorContext.Mode.Remote)
		            {
		                return null; // no pojo-convertor for remote calls available
		            }
		            type = "pojo";
		            return TypeConverter.getSharedConverter().toObject("pojo", val, factory, context);
		        }
		        else
		        {
		            return TypeConverter.getSharedConverter().toObject(type, val, factory, context); 
		        }
            }
            catch (UnsupportedTypeException ex)
            {
            	throw new ConvertorException("Unable to convert any type (" + type + ")", ex);
            }
        }
        else
        {
            // try to determine type
            Object result = null;

            try
            {
                // A parsed URI is resolved through URIGenerator, and any failure there yields
                // null; only a string that does not parse as a URI comes back unchanged.
                URI uri = new URI(value);
		        
                try
                {
                    result = URIGenerator.fromUri(uri, factory, context);
                }
		        catch (Exception e)
		        {
		            result = null;
		        }               
            }
		    catch (MalformedURIException e)
		    {
		        result = value;
		    }
            
            return result;
        }
    }

    public void toString(StringBuffer buffer, Object value, ConvertorContext context) throws ConvertorException
    {
        String type = TypeConverter.getSharedConverter().getBestMatchingTypeForObject(value);
        try
        {
            if ("any".equalsIgnoreCase(type)) {
                LoggerFactory.getLogger(getClass()).debug("Try to convert an object of class '" + value.getClass() + "' with any-convertor");
            }
            // A value with no matching type, or one that only matches 'any', is written as pojo,
            // so the typed string never names 'any' itself.
            if (type == null || "any".equalsIgnoreCase(type)) 
            {
            	type = "pojo"; 
            }
            // The value is rendered into its own buffer first because the typed-string wrapper
            // needs the complete value text.
            StringBuffer valueBuf = new StringBuffer();
	        TypeConverter.getSharedConverter().toString(valueBuf, type, value, context);
            buffer.append(Type.toTypedStringRepresentation(type, valueBuf.toString()));
        }
        catch (UnsupportedTypeException e)
        {
            throw new ConvertorException("Unable to convert to any : " + type, e);
        }
    }
}
