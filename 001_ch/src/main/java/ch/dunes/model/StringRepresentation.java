package ch.dunes.model;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.util.IPropertyBean;
import ch.dunes.util.URI;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container for a value which can be either the String representation of an object,
 * or an object itself. If an object is given, then the string representation is 
 * computed.
 *
 */
public class StringRepresentation
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The object type, if it has one. If the object does not have a type,
	 * then use "undefined".
	 */
    private String type;
    
    private String stringValue;
    
    /**
     * Transient, so after deserialization objectLoaded is false and the object is converted again
     * from type and stringValue on first access.
     */
    private transient Object objectValue;
    
    private transient boolean objectLoaded;
    
    private static final Logger log = LoggerFactory.getLogger(StringRepresentation.class);
    
    public StringRepresentation(String type, String stringValue)
	{
    	this.type = type;
    	this.stringValue = stringValue;
	}
    
    public StringRepresentation(Object value) throws UnsupportedTypeException, ConvertorException
	{
    	setObjectValue(value);
	}
    
    public StringRepresentation(Object value, String type) throws UnsupportedTypeException, ConvertorException
    {
    	setType(type);
    	setObjectValue(value);
    }

    public static StringRepresentation getFromUrlParameterOrStringValue(String type, String valueOrUrlParameter, IVSOFactoryClient factory)
	{
		StringRepresentation sr = null;
		try
		{
			sr = getFromUrlParameter(valueOrUrlParameter);
         // This conversion only checks that the parameter resolves; the converted object is
         // discarded and sr keeps only type and string value.
         sr.fetchObjectValue(factory, new ConvertorContext(ConvertorContext.Mode.Remote));
		}
		catch(ConvertorException e)
		{
			log.trace("Error when trying to convert urlParameter ('" + valueOrUrlParameter + "') to '" + type + "'.", e);
			// On any conversion failure the raw input is kept as the value, under the caller's
			// type.
			sr = new StringRepresentation(type, valueOrUrlParameter);
		}
		catch(UnsupportedTypeException e)
		{
			log.debug("Error when trying to convert urlParameter ('" + valueOrUrlParameter + "') to '" + type + "'.", e);
			sr = new StringRepresentation(type, valueOrUrlParameter);
		}
		return sr;
	}

	public static StringRepresentation getFromUrlParameter(String urlParameter)
		throws ConvertorException
	{
		// urlParameter is a URL-encoded "type,value" string
		String decodedParameter = null;
		// Only null is rejected here; an empty string decodes fine and then fails the comma check
		// below.
		if ( urlParameter == null)
		{
			throw new ConvertorException("urlParameter is empty");
		}
		
		try
		{
			decodedParameter = URLDecoder.decode(urlParameter, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			String msg = "String representation cannot be decoded (urlParameter: " + urlParameter + ")";
			
			log.warn(msg, e);
			
			throw new ConvertorException(msg, e);
		}
		catch (Exception e)
		{
			// Decoding errors other than an unsupported charset, such as a malformed "%" escape,
			// fall back to the raw parameter.
			log.warn("Error when trying to decode url parameter. ", e);
			decodedParameter = urlParameter;
		}
		
		// Parse urlParameter
		String[] parameters = decodedParameter.split(",", 2);
		String type = parameters[0];
		String stringValue;
		
		if (parameters.length < 2)
		{
			String msg = "String representation in bad format (urlParameter: " + urlParameter + ")";
			
			log.trace(msg);
			
			throw new ConvertorException(msg);
		}
		
		stringValue = parameters[1];
              
        // escape special characters inside the dunesName and id attribute values
       	stringValue = encodeType (stringValue,"dunesName='");
       	// Both keys are escaped, each once: only the first occurrence of each key is handled by
       	// encodeType.
       	stringValue = encodeType (stringValue,"id='"); 
		   
		
		return new StringRepresentation(type, stringValue);
	}
	
	/**
	 * Create a string representation from an object, only from the value, not taking in consideraiton
	 * potential type definition inside it, like a dunesUri or a finder.
	 * The type will be defined by the DunesUri object name if available or simply "string".
	 */
	public static StringRepresentation getFromStringValue(String value)
	{
	   String type = null;
		try
		{
			// Any value that cannot be parsed as a URI is treated as a plain string.
			URI dunesUri = new URI(value);
			// it is an attribute - it will use normal DunesUri mechanism
			if (dunesUri.getDunesObjectName() != null)
		   {
				type = dunesUri.getDunesObjectName();
		   }
			// it is an object itself - it will be used with it physical type
			else
			{
				type = "string";
			}
		}
		catch (Exception e)
		{
	      type = "string";
		}
		return new StringRepresentation(type, value);
	}
	
	/**
	 * Convert the string value to an object value, if necessary. Assume any
	 * value has not changed since the last conversion.
	 * 
	 * @param factory
	 *		the factory to use to create the object if it's dunesURi
	 * @return
	 *		the new object value.
	 * @throws UnsupportedTypeException
	 * @throws ConvertorException
	 */
	public Object getObjectValue(IObjectFactory factory)
		throws UnsupportedTypeException, ConvertorException
	{
		// The flag is set before converting, so if toObject throws, later calls return the old
		// objectValue without retrying until the type or string value is set again.
		if (! objectLoaded)
		{
			objectLoaded =  true;
			objectValue = TypeConverter.getSharedConverter().toObject(type, stringValue, factory);
		}
		return objectValue;
	}
	
	/**
     * In place of <code>getObjectValue(IObjectFactory)</code> simply trigger a conversion of the String value.
     * The result is not stored locally.
     * 
     * @param factory
     * @param context
     * @return Object
	 * @throws UnsupportedTypeException
	 * @throws ConvertorException
	 */
    public Object fetchObjectValue(IObjectFactory factory, ConvertorContext context)
        throws UnsupportedTypeException, ConvertorException
    {
        return TypeConverter.getSharedConverter().toObject(type, stringValue, factory, context);
    }
	
    /**
     * Set the string value from an object value. The object value is saved, without
     * creating a fresh copy.
     * 
     * @param objectValue
     * 		The value of the object - can be null. Unless a type has been defined, the type
     * 		is computed by using the best match for the object value.
     * @throws UnsupportedTypeException
     * @throws ConvertorException
     */
	public void setObjectValue(Object objectValue)
		throws UnsupportedTypeException, ConvertorException
	{
		// Marked loaded even for null, so getObjectValue returns this value without converting
		// stringValue.
		objectLoaded = true;
		if (objectValue != null)
		{
	   	// Only replace type if it is possible to find a better type
	   	if (type == null || type.equals("undefined"))
	   	{
	   		type = TypeConverter.getSharedConverter().getBestMatchingTypeForObject(objectValue);
	   	}
			
			StringBuffer buff = new StringBuffer();
			
			TypeConverter.getSharedConverter().toString(buff, type, objectValue, new  ConvertorContext());

			stringValue = buff.toString();
	   	
	   	// FinderResult and IPropertyBean values are polymorphic, so take
	   	// their own type.
	   	if (objectValue instanceof FinderResult)
	   	{
	   		type = ((FinderResult) objectValue).getType();
	   	}
	   	else if (objectValue instanceof IPropertyBean)
	   	{
	   		type = ((IPropertyBean) objectValue).getType();
	   	}
	   	
	   	this.objectValue = objectValue;
		}
		else
		{
			// Null is stored as the marker "__NULL__" with type "string", overriding any type set
			// before.
			type = "string";
			stringValue = "__NULL__";
			this.objectValue = null;
		}
	}
	
	/**
	 * Returns the string value. 
	 * 
	 * @return the string value. 
	 */
    public String getStringValue()
	{
		return stringValue;
	}
    
	/**
	 * Set the string value without checking the type. Any previously computed
	 * object value will be recomputed on the next access.
	 * 
     * @param stringValue the string value to set. 
	 */
    public void setStringValue(String stringValue)
	{
    	this.objectLoaded = false;
		this.stringValue = stringValue;
	}

    public String getType()
	{
		return type;
	}

	/**
	 * Set the type without checking anything.
	 * 
	 * @param type the type  to set. 
	 */
    public void setType(String type)
	{
		this.objectLoaded = false;
		this.type = type;
	}

	/**
	 * @return UrlParameter
	 */
	public String toParam()
	{
		String type = getType();
		String stringValue = getStringValue();
        
		// Reverse of getFromUrlParameter: "string" and "a b" give "string%2Ca+b". If UTF-8 were
		// unsupported the unencoded text would be returned.
		String parameter = type + ","  + stringValue;		

        try
        {
            parameter = URLEncoder.encode(parameter, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            IgnoredException.ignore(e);
        }
        return parameter;
	}
    
	/**
	 * Percent-encodes special characters inside the first quoted attribute value that follows key,
	 * e.g. "id='a b'" becomes "id='a%20b'". Returns the input unchanged if the key or closing
	 * quote is missing.
	 */
	public static String encodeType(String stringValue, String key)
	{
	    int startType = stringValue.indexOf(key);
	    	    
	    if (startType < 0) 
	    { 
	       log.debug("encodeType(): cannot find " + key + " in " + stringValue);
	       return stringValue; 
	    }
	    
	    startType += key.length();
	    String type = stringValue.substring(startType);
	    
        int endType = type.indexOf("'");
        
        if (endType < 0) 
        { 
           log.debug("encodeType(): cannot find ' in "+ type);
           return stringValue; 
        }
        
        type = type.substring(0, endType);
        // "%" itself is not encoded, and each replacement adds one, so the existing escapes are
        // left as they are.
        String newType = type.replaceAll(" ", "%20");
        newType = newType.replaceAll("=", "%3D");
        newType = newType.replaceAll(",", "%2C");
        newType = newType.replaceAll("&", "%26");
        newType = newType.replaceAll("<", "%3C");
        newType = newType.replaceAll(">", "%3E");
        newType = newType.replaceAll("\\\\", "%5C");
        newType = newType.replaceAll("#", "%23");
        newType = newType.replaceAll("\\{", "%7B");
        newType = newType.replaceAll("\\}", "%7D");
        newType = newType.replaceAll("\\|", "%7C");
        newType = newType.replaceAll("\\^", "%5E");
        newType = newType.replaceAll("~", "%7E");
        newType = newType.replaceAll("\\[", "%5B");
        newType = newType.replaceAll("\\]", "%5D");
        newType = newType.replaceAll("`", "%60");
        newType = newType.replaceAll(";", "%3B");
        newType = newType.replaceAll("\\$", "%24");
        // Replaces every occurrence of key plus the old value, not only the one found above.
        stringValue = stringValue.replace(key + type, key + newType);
        
        return stringValue;
	    
	}
}
