/*
 * Converts SDK finder objects to and from strings, and only for non-Server contexts. toObject
 * reads a value as a URI for its type and id, or, when it is not a URI, as properties giving id,
 * namespace and type; either way findForId fetches the object through the factory, which must be
 * an IVSOFactory, and returns a NotFoundObject when nothing matches. toString writes a
 * FinderResult as its URI and a NotFoundObject as its stored original string, so an unresolved
 * value round-trips unchanged.
 */
package ch.dunes.model.sdk;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.type.Convertor;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.Displayable;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.type.PropertiesConvertor;
import ch.dunes.model.type.Type;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;

import java.util.HashMap;
import java.util.Map;

public class SDKTypeConvertor_remote implements Convertor, Displayable {

	public Object toObject(String value, IObjectFactory factory, ConvertorContext context)
			throws ConvertorException {
		if (context.getMode() == ConvertorContext.Mode.Server) { // only remote
			throw new ConvertorException("Context mode '" + context.getMode() + "' is not available");
		}

		Object result = null;
		String id = "";
		String type = "";

		try {
			// A null or empty value returns null without any lookup.
			if (value != null && !"".equals(value)) {
				URI objectUri = new URI(value); //check if URI is valid
				id = objectUri.getId();
				type = objectUri.getDunesObjectName();

				result = findForId(value, factory, id, type);
			}
		} catch (MalformedURIException e) {
			// Exceptions raised inside this handler are not caught by the catch below, so a
			// ConvertorException from here propagates as is.
			Map<String, String> objectProperties = extractObjectProperties(value, factory, context);

			id = objectProperties.get("id");
			type = objectProperties.get("type");

			result = findForId(value, factory, id, type);
		} catch (Exception e) {
			// Also catches a ConvertorException from the lookup in the try block and wraps it
			// again.
			throw new ConvertorException("Cannot convert to object, reason: " + e.getMessage(), e);
		}

		return result;
	}

	private Map<String, String> extractObjectProperties(String value, IObjectFactory factory, ConvertorContext context)
			throws ConvertorException {
		Map<String, String> properties = new HashMap<String, String>();

		PropertiesConvertor convertor = new PropertiesConvertor(new TypeConverter.NotConvertingObjectConvertor());
		try {
			Map<String, Type.TypeValueHolder> prop = (Map<String, Type.TypeValueHolder>) convertor.toObject(value, factory, context);

			String id = prop.get("id").value;
			// For namespace ns and type Host this gives DynamicTypes:ns.Host, the prefix that
			// SDKModuleConverterHelper clears for the DynamicTypes module.
			String type = "DynamicTypes:" + prop.get("namespace").value + "." + prop.get("type").value;

			properties.put("id", id);
			properties.put("type", type);

			return properties;
		} catch (Exception ex) {
			// A missing id, namespace or type key makes get return null and .value throw, which is
			// reported here as corrupted data.
			throw new ConvertorException("Corrupted data: '" + value + "'", ex);
		}
	}

	private Object findForId(String value, IObjectFactory factory, String id, String type) throws ConvertorException {
		Object result = null;
		try {
			IVSOFactory vsoFactory = (IVSOFactory) factory;

			// The lookup always uses REMOTE_CONTEXT.
			result = vsoFactory.findForId(type, id, ConvertorContext.REMOTE_CONTEXT);
			if (result != null) {
				return result;
			}
			return new NotFoundObject(type, value);
		} catch (Exception e) {
			throw new ConvertorException("Cannot convert to object, reason: " + e.getMessage(), e);
		}
	}

	public void toString(StringBuffer buffer, Object value, ConvertorContext context)
	    throws ConvertorException 
	{
		if (context.getMode() == ConvertorContext.Mode.Server) {
			throw new ConvertorException("Context mode '" + context.getMode() + "' is not available");
		}

	    if (value instanceof FinderResult) 
	    {
	    	String id = ((FinderResult)value).getId();
			String type = ((FinderResult)value).getType();
			URI uri = URIGenerator.toUri(type, id);
			buffer.append(uri.toString());
			
	    } else if (value instanceof NotFoundObject) {
	    	buffer.append(((NotFoundObject)value).getOriginalStringRepresentation());
	    	
	    } else {
	        throw new ConvertorException("Not a FinderResult Object : " + value);
	    }
	}
	public String toDisplayValue(String value) 
	{
		return value;
	}
	public String toDisplayValue(Object value) 
	{
		String name = null;
		if (value != null) {
			// Falls back to the id when there is no name property; a null value yields null.
			name = ((FinderResult)value).get("name");
			if (name == null) {
				name = ((FinderResult)value).getId();
			}
		}
		return name;
	}
    
}
