package ch.dunes.util;

import java.util.Map;

/**
 * A plug-in object described by a type name and a set of named properties instead of getters.
 */
public interface IPropertyBean {

	/**
	 * @return the full type name, "plugin:type"
	 */
	String getType();

	/**
	 * @return the properties by name
	 */
	Map<String, Object> getProperties();

	Object getProperty(String name) throws NoSuchPropertyException;

	void setProperty(String name, Object value) throws NoSuchPropertyException;
}
