/*
 * Converts Java values into script values for Rhino: primitives and strings pass through, Date and
 * Calendar become JS Date objects, and arrays become JS arrays whose elements are wrapped
 * recursively. Other objects are offered to each ScriptingMapper registered in Definitions, and
 * the first non-null result is used. Unclaimed iterators, lists, collections and maps get JS
 * equivalents, and anything else falls back to Rhino's default Java wrapper.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.type.TypeConverter;

import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;

/**
 * A more intelligent wrap factory.
 */
public class DunesWrapFactory extends WrapFactory {
	public DunesWrapFactory() {
		// Makes String, Number and Boolean reach scripts as JS primitives rather than wrapped Java
		// objects.
		setJavaPrimitiveWrap(false);
	}

	public Object wrap(Context cx, Scriptable scope, Object obj, Class staticType) {
		if (obj == null || obj == Undefined.instance || obj instanceof Scriptable) {
			return obj;
		}

		if (staticType != null && staticType.isPrimitive()) {
			if (staticType == Void.TYPE) {
				return Undefined.instance;
			} else if (staticType == Character.TYPE) {
				// A primitive char becomes its numeric code, so 'A' becomes 65, while a boxed
				// Character below becomes the one-letter string "A".
				return new Integer(((Character) obj).charValue());
			}
			return obj;
		}

		if (obj instanceof String || obj instanceof Number || obj instanceof Boolean) {
			return obj;
		} else if (obj instanceof Character) {
			return String.valueOf(((Character) obj).charValue());
		} else { 
			Object ret = wrapAsJavaObject(cx, scope, obj, staticType);
			return ret;
		}
	}

	@Override
	public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject,
			Class staticType) {
		Scriptable result;
		// The TypeConverter null marker becomes a JS null.
		if(javaObject instanceof TypeConverter.NullObject) {
			return null;
		} else if (javaObject instanceof Scriptable) {
			result = (Scriptable) javaObject;
		} else if (javaObject instanceof Date) {
			// The epoch milliseconds are passed to the script's Date constructor, so the JS Date
			// shows the same instant.
			Number time = new Double(((Date) javaObject).getTime());
			Object[] args = { time };
			Scriptable wrap = cx.newObject(scope, "Date", args);
			result = wrap;
		} else if (javaObject.getClass().isArray()) {
			int len = Array.getLength(javaObject);
			result = cx.newArray(scope, len);
			for (int i = 0; i < len; i++) {
				Object oIn = Array.get(javaObject, i);
				Object newVal = wrap(cx, scope, oIn, null);
				result.put(i, result, newVal);
			}
		} else if (javaObject instanceof Calendar) {
            Number time = new Double(((Calendar) javaObject).getTime().getTime());
            Object[] args = { time };
            Scriptable wrap = cx.newObject(scope, "Date", args);
            result = wrap;
		} else if (javaObject instanceof TypeConverter.NullObject) {
			result = null;
		} else {
			result = null;
			// The mapper keys are copied into a Vector before iteration, and the first mapper that
			// returns a non-null wrapper wins.
			Iterator iter = new Vector<ScriptingMapper>(Definitions.getSharedDefinition().s_mappers
					.keySet()).iterator();
			while (iter.hasNext()) {
				ScriptingMapper mapper = (ScriptingMapper) iter.next();
				result = mapper.wrapObjectInScope(scope, javaObject);
				if (result != null) {
					break;
				}
			}
		}
		Scriptable wrap = result;
		// These fallbacks run only when no mapper claimed the object.
		if (wrap == null) {
			if (javaObject instanceof Iterator) {
				// Relies on an "Iterator" constructor being defined in the scope.
				wrap = cx.newObject(scope, "Iterator", new Object[]{javaObject});
			} else if (javaObject instanceof List) {
				List in = (List) javaObject;
				int len = in.size();
				wrap = cx.newArray(scope, len);
				for (int i = 0; i < len; i++) {
					Object oIn = in.get(i);
					// Each element is wrapped with the new array as its scope before being stored
					// at the same index.
					Object newVal = wrap(cx, wrap, oIn, null);
					wrap.put(i, wrap, newVal);
				}
			} else if (javaObject instanceof Collection) {
				List in = new Vector((Collection) javaObject);
				int len = in.size();
				wrap = cx.newArray(scope, len);
				for (int i = 0; i < len; i++) {
					Object oIn = in.get(i);
					Object newVal = wrap(cx, wrap, oIn, null);
					wrap.put(i, wrap, newVal);
				}

			} else if (javaObject instanceof Map) {
				wrap = cx.newObject(scope);
				Map in = (Map) javaObject;
				for (Iterator it = in.keySet().iterator(); it.hasNext();) {
					Object key = it.next();
					Object val = in.get(key);
					Object value = wrap(cx, wrap, val, null);
					// Map keys become property names through toString, so keys with equal strings
					// overwrite each other.
					wrap.put(key.toString(), wrap, value);
				}

			} else {
				// suspend class shutting while Rhino builds the native Java wrapper
				VcoContext vco = (VcoContext) cx;
				try {
					vco.setClassShuttingSuspended(true);
					wrap = super.wrapAsJavaObject(cx, scope, javaObject, staticType);
				} finally {
					vco.setClassShuttingSuspended(false);
				}
			}
		}

		return wrap;
	}
}
