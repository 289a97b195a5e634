package ch.dunes.model.dunes;

import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class which holds information of an argument parameter and should be passed
 * as runtime parameters to script actions.
 */
public class ScriptModuleArgument implements Serializable {

	/**
	 * Date format, which is used to convert between date object and string.
	 */
	private final static transient DateFormat _dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
	
	/**
	 * Marker whose toString gives "NULL".
	 */
	public final static transient NullArgument NULL = new NullArgument();
	
	public final static transient String NULL_STRING = "NULL";
	

	private static final long serialVersionUID = 1L;

	private String name;

	private String type;

	private int position;

	private Object value;

	/**
	 * Creates an empty ScriptModuleArgument with empty name, type and value and
	 * position zero.
	 */
	public ScriptModuleArgument() {

	}

	/**
	 * Creates an ScriptModuleArgument with an empty value.
	 * 
	 * @param pos The position of the parameter.
	 * @param n The name of the parameter.
	 * @param t The type of the parameter.
	 */
	public ScriptModuleArgument(int pos, String n, String t) {
		this.position = pos;
		this.name = n;
		this.type = t;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return Returns the position.
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * @return Returns the type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param string The name to set.
	 */
	public void setName(String string) {
		name = string;
	}

	/**
	 * @param i The position to set.
	 */
	public void setPosition(int i) {
		position = i;
	}

	/**
	 * @param string The type to set.
	 */
	public void setType(String string) {
		type = string;
	}

	/**
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * @param object
	 *            the value to set
	 */
	public void setValue(Object object) {
		value = object;
	}
	
	/**
	 * Convert a string to a value.
	 * @param val the string value.
	 */
	public void setValueByString(String val) {
		// Both null and the literal "NULL" give a null value, so a string argument cannot hold the
		// text "NULL". For any other input, type must already be set.
		if (val == null) {
			this.setValue(null);
		} else if(val.equals(NULL_STRING)) {
			this.setValue(null);
		} else if (type.equalsIgnoreCase("string")) {
			this.setValue(val);
		} else if (type.equalsIgnoreCase("number")) {
			Double v = null;
			try {
				// Unparsable numbers become 0.0 instead of failing.
				v = new Double(val);
			} catch (NumberFormatException e) {
				v = new Double(0);
			}
			this.setValue(v);
		} else if (type.equalsIgnoreCase("boolean")) {
			Boolean b = null;
			try {
				// The result is true only for "true" in any case; every other text gives false.
				b = new Boolean(val);
			} catch (NumberFormatException e) {
				b = new Boolean(false);
			}
			this.setValue(b);
		} else if (type.equalsIgnoreCase("Date")) {
			Date d = null;
			
			try {
				// Text not matching the "yyyy/MM/dd HH:mm:ss Z" pattern gives null.
				d = _dateFormat.parse(val);
			} catch (ParseException e) {
				d = null;
			}
			this.setValue(d);
		} else {
			// Any other type is treated as a URI, and malformed text gives null.
			URI uri = null;
			try {
				uri = new URI(val);
			} catch (MalformedURIException e) {
				uri = null;
			}
			this.setValue(uri);
		}
	}
	
	/**
	 * @return A string representation of this argument.
	 */
	public String getStringValue() {
		// A value of an unlisted type that is not a URI also yields "NULL".
		String result = NULL_STRING;
		Object val = getValue();
		if (val == null) {
			result = NULL_STRING;
		} else if (type.equalsIgnoreCase("string")) {
			result = (String) val;
		} else if (type.equalsIgnoreCase("number")) {
			result = val.toString();
		} else if (type.equalsIgnoreCase("boolean")) {
			result = val.toString();
		} else if (type.equalsIgnoreCase("Date")) {
			result = _dateFormat.format(val);
		} else if (val instanceof URI){
			result = val.toString();
		}
		return result;
	}
	
	/**
	 * A marker class for supporting NULL.
	 */
	public static class NullArgument {
		public String toString() {
			return NULL_STRING;
		}
	}
}
