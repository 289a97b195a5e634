/*
 * Holds a named script argument as a type name plus a string-encoded value, and converts it to and
 * from Java objects through the shared TypeConverter. createScriptProperty encodes a live value
 * into a type and a string. getObjectValue and fetchObjectValue decode it back, the second using a
 * context the caller supplies.
 */
package ch.dunes.scripting.common;

import ch.dunes.model.IArgument;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptProperty implements Serializable, IArgument {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(ScriptProperty.class);

	public String name;
	public String type;
	public String value;

	@Override
	public Scope getScope() {
		// Scope is fixed, and setScope below ignores its argument, so every property reports
		// LOCAL.
		return Scope.LOCAL;
	}

	@Override
	public void setScope(Scope scope) {
	}

	public ScriptProperty(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public static ScriptProperty createScriptProperty(String name, Object value)
			throws UnsupportedTypeException, ConvertorException {
		// The type starts as any and is replaced only when a non-null value is encoded.
		ScriptProperty sp = new ScriptProperty(name, "any");
		if (value == null || value instanceof TypeConverter.NullObject) {
			// Both Java null and the converter's NullObject are stored as this marker string, and
			// the type stays any.
			sp.setValue("__NULL__");
		} else {
			String type = TypeConverter.getSharedConverter().getBestMatchingTypeForClass(
					value.getClass());
			// A class with no matching type only logs a warning; the null type is still passed to
			// toString and stored.
			if (type == null) {
				log.warn(String.format("Cannot find a type for attribute: %s, value: %s", name,
						value));
			}
			StringBuffer buff = new StringBuffer();
			TypeConverter.getSharedConverter().toString(buff, type, value, new ConvertorContext());
			sp.setType(type);
			sp.setValue(buff.toString());
		}
		return sp;
	}

	public Object getObjectValue(IObjectFactory factory) throws UnsupportedTypeException,
			ConvertorException {
		return TypeConverter.getSharedConverter().toObject(getType(), getValue(), factory);
	}

	public Object fetchObjectValue(IObjectFactory factory, ConvertorContext context)
			throws UnsupportedTypeException, ConvertorException {
		// Same decoding as getObjectValue, but the caller's ConvertorContext is passed through to
		// the converter.
		return TypeConverter.getSharedConverter().toObject(getType(), getValue(), factory, context);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String getStringValue() {
		return getValue();
	}

	@Override
	public void setStringValue(String value) {
		setValue(value);
	}

	public String getDisplayText() {
		// Null or empty values skip display conversion and are returned unchanged.
		if (value != null && value.length() > 0) {
			return TypeConverter.getSharedConverter().toDisplayValue(type, value);
		} else {
			return getValue();
		}
	}

	public String toString() {
		return "ScriptProperty : (" + type + ")" + name + "=" + value;
	}

}
