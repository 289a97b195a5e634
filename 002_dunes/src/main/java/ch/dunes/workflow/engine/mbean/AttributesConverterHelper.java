package ch.dunes.workflow.engine.mbean;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.scripting.jsmodel.Definitions;

/**
 * Converts workflow attribute values between their stored string form, the objects scripts work
 * with, and back.
 */
public final class AttributesConverterHelper {

	private AttributesConverterHelper() {
	}

	/**
	 * @param factory
	 *            resolves values that refer to repository or plug-in objects
	 * @return the object the value stands for; null for the null marker
	 */
	public static Object convertAttributeValueToObject(String value, String type, IObjectFactory factory)
			throws ConvertorException {
		try {
			Object result = TypeConverter.getSharedConverter().toObject(type, value, factory);
			return result instanceof TypeConverter.NullObject ? null : result;
		} catch (UnsupportedTypeException e) {
			throw new ConvertorException(e.getMessage(), e);
		}
	}

	/**
	 * @param value
	 *            a value taken from a script
	 * @return the stored string form of the value as the given type
	 */
	public static String convertObjectToAttributeValue(Object value, String type, ConvertorContext context)
			throws ConvertorException {
		StringBuffer buffer = new StringBuffer();
		try {
			TypeConverter.getSharedConverter().toString(buffer, type, convertFromScripting(value, context), context);
		} catch (UnsupportedTypeException e) {
			throw new ConvertorException(e.getMessage(), e);
		}
		return buffer.toString();
	}

	/**
	 * Turns a script value into plain Java: script strings become String, dates Date, arrays Object[],
	 * objects maps, wrapped Java objects are unwrapped and undefined becomes null. The context is
	 * not needed for this step; the later conversion to a string uses it.
	 */
	public static Object convertFromScripting(Object value, ConvertorContext context) {
		return Definitions.toJavaObject(value);
	}
}
