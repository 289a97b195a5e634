package ch.dunes.array;

import java.lang.reflect.Array;

/**
 * Array helpers.
 */
public final class ArrayUtil {

	private ArrayUtil() {
	}

	/**
	 * Copies the values into a new array of the given component type. Values already of that type
	 * are kept; for a String array any other value is turned into its text, e.g. a script string.
	 * 
	 * @throws ClassCastException when a value cannot be stored as the type
	 */
	public static Object toTypedArray(Object[] values, Class<?> type) {
		Object result = Array.newInstance(type, values.length);
		for (int i = 0; i < values.length; i++) {
			Object value = values[i];
			if (value != null && !type.isInstance(value)) {
				value = type == String.class ? value.toString() : type.cast(value);
			}
			Array.set(result, i, value);
		}
		return result;
	}
}
