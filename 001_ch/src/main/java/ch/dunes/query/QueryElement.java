package ch.dunes.query;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * A condition of a {@link DunesQuery}, evaluated against one object of the repository. A field
 * named "name" is read through the object's public getName().
 */
public abstract class QueryElement implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * @return true when the object meets the condition
	 * @throws DunesQueryFormatException when a field cannot be read on the object, or the condition
	 *             cannot be evaluated
	 */
	public abstract boolean matches(Object obj) throws DunesQueryFormatException;

	/**
	 * Reads a field of the object through its getter, else as its public field of that name (the
	 * queries of the model name the fields of its objects, e.g. "categoryId" of a resource element).
	 */
	protected static Object getFieldValue(Object obj, String field) throws DunesQueryFormatException {
		try {
			Method getter = obj.getClass().getMethod("get" + Character.toUpperCase(field.charAt(0)) + field.substring(1));
			return getter.invoke(obj);
		} catch (NoSuchMethodException e) {
			try {
				return obj.getClass().getField(field).get(obj);
			} catch (Exception noField) {
				throw new DunesQueryFormatException("Field '" + field + "' is not accessible on " + obj.getClass().getName(), e);
			}
		} catch (Exception e) {
			throw new DunesQueryFormatException("Field '" + field + "' is not accessible on " + obj.getClass().getName(), e);
		}
	}
}
