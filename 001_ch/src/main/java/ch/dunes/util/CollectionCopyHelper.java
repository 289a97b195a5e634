package ch.dunes.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Copies collections of model elements so that the copy can be edited without touching the source.
 */
public class CollectionCopyHelper {

	private CollectionCopyHelper() {
	}

	/**
	 * Returns a collection of the same kind holding a clone of each element, made with the element's
	 * public <code>clone()</code>. Elements without one (immutable values) and nulls are copied as
	 * they are. A null source gives null.
	 */
	@SuppressWarnings("unchecked")
	public static <T, C extends Collection<T>> C deepCopy(C source) {
		if (source == null) {
			return null;
		}
		Collection<T> copy;
		try {
			copy = source.getClass().getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			// unmodifiable or fixed-size views have no public no-argument constructor
			copy = (source instanceof Set) ? new LinkedHashSet<T>() : new ArrayList<T>();
		}
		for (T element : source) {
			copy.add(cloneElement(element));
		}
		return (C) copy;
	}

	@SuppressWarnings("unchecked")
	private static <T> T cloneElement(T element) {
		if (element == null) {
			return null;
		}
		Method clone;
		try {
			clone = element.getClass().getMethod("clone");
		} catch (NoSuchMethodException e) {
			return element;
		}
		try {
			return (T) clone.invoke(element);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot clone " + element.getClass().getName(), e);
		}
	}
}
