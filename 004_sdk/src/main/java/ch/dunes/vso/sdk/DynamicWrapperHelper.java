/*
 * Maps JavaScript property reads, writes, `in` checks and id listing on a DynamicWrapper onto Java
 * reflection over the wrapped object or class. dynamicGet, dynamicHas and dynamicSet try members
 * in a fixed order: a bean getter/setter or annotated dynamic accessor, then a public field, then
 * (for reads hinted as boolean) an "is" getter. Prototype wrappers reach only public static
 * members, instance wrappers only public non-static ones. Values written from script pass through
 * convertArgument to fit the target parameter or field type. dynamicGet and dynamicSet set the
 * thread context class loader to the wrapped class's loader during lookup and restore it in a
 * finally block.
 */
package ch.dunes.vso.sdk;

import ch.dunes.model.dunes.EncryptedString;
import ch.dunes.scripting.jsmodel.Definitions;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

public class DynamicWrapperHelper {
	/**
	 * Only convertArgument writes to this logger, at debug level, when a conversion falls back to
	 * a default value.
	 */
	protected static Logger log = LoggerFactory
			.getLogger(DynamicWrapperHelper.class);
    /**
     * Unique sentinel returned by dynamicGet when nothing matched, so a caller can tell a missing
     * member apart from a getter that returned null.
     */
    public static final Object NOT_FOUND_OBJECT = new Object() {
    };


    /**
     * Scriptable and Undefined values are already script values and pass through unchanged;
     * anything else is wrapped by Rhino for the given scope.
     */
    public static Object javaToJS(Scriptable scope, Object o) {
		Object result = o;
		if ((result instanceof Scriptable) || (result instanceof Undefined))
			return result;

		return Context.javaToJS(result, scope);
	}
    
	/**
	 * IdScriptableObject values go through Definitions.toJavaObject here and again on return; all
	 * other values go through it once.
	 */
	public static Object unwrapJavaObject(Object o) {
		if (o instanceof IdScriptableObject) {
			o = Definitions.toJavaObject(o);
		}

		return Definitions.toJavaObject(o);
	}

	
	/**
	 * This method is the proxy for all property reads and field accesses made in a
	 * js file. This function is responsible to map a field or method access in a
	 * js to the corresponding field or method to be invoked.
	 * 
	 */
	public static Object dynamicGet(DynamicWrapper wrapper, String name, String preferedResultType, String jsPropertyName)
									throws InvocationTargetException {
		Object result = null;
		boolean found = false;
		// Holds the exception thrown inside a getter that was found; it is rethrown only if no
		// later step produces a result.
		InvocationTargetException error = null;
		Class<?> javaClass = wrapper.getWrappedClass();
		Object javaObject = wrapper.getJavaObject();
		boolean isPrototype = wrapper.isPrototype();
		
		// An empty or null name yields null, not NOT_FOUND_OBJECT.
		if (name == null || name.length() == 0) {
			return null;
		}

		// The wrapped class's loader becomes the context loader while getters run; the finally
		// block below puts the previous loader back even when an exception escapes.
		ClassLoader old = ClassUtils.overrideThreadContextClassLoader(javaClass.getClassLoader());
		try {
			if (!found) {
				// Bean getter name, e.g. "hostName" becomes "getHostName".
				String methName = "get" + Character.toUpperCase(name.charAt(0))	+ name.substring(1);
				Method m;
				try {
					m = null;
					// With an instance present the lookup uses its runtime class, which may
					// declare getters the wrapped class does not.
					if (javaObject != null) {
						// Dynamic wrappers use an annotated two-parameter accessor, later invoked
						// with the wrapper and the script property name instead of no arguments.
						if (wrapper.isDynamicInvocation()) {
							m = findDynamicGetterMethodName(
									javaObject.getClass(), name);
						} else {
							// Enums have no getName, so the property "name" is mapped straight to
							// Enum.name().
							if (Enum.class.isAssignableFrom(javaClass)
									&& "name".equals(name)) {
								m = javaObject.getClass().getMethod(name,
										(Class[]) null);
							} else {
								m = javaObject.getClass().getMethod(methName,
										(Class[]) null);
							}
						}
					} else {
						if (wrapper.isDynamicInvocation()) {
							m = findDynamicGetterMethodName(javaClass, name);
						} else {
							m = javaClass.getMethod(methName, (Class[]) null);
						}
					}
					// Each branch above either assigns m or throws, so m is non-null here.
					int mod = m.getModifiers();
					// A member of the wrong staticness is silently skipped, leaving found false so
					// the field lookup below still runs.
					if (isPrototype) {
						if (Modifier.isStatic(mod) && Modifier.isPublic(mod)) {
							if (wrapper.isDynamicInvocation()) {
								result = m.invoke(null, wrapper, jsPropertyName);
							} else {
								result = m.invoke(null, (Object[]) null);
							}
							found = true;
						}
					} else {
						if (!Modifier.isStatic(mod) && Modifier.isPublic(mod)) {
							if (wrapper.isDynamicInvocation()) {
								result = m.invoke(javaObject,wrapper, jsPropertyName);
							} else {
								result = m.invoke(javaObject, (Object[]) null);
							}

							found = true;
						}
					}
				} catch (SecurityException e1) {
					found = false;
				} catch (NoSuchMethodException e1) {
					found = false;
				} catch (IllegalAccessException e1) {
					found = false;
				} catch (InvocationTargetException e1) {
					found = false;
					error = e1;
				}
			}
	
			// Field fallback: the property name is taken as a public field name.
			if (!found) {
				// Wenn nichts gefunden wurde, dann wird ein Feldname angenommen
				try {
					Field f;
					// The field must exist on the wrapped class, otherwise NoSuchFieldException
					// ends this step; the runtime class's field then replaces it.
					f = javaClass.getField(name);
					if (javaObject != null) {
						f = javaObject.getClass().getField(name);
					}
	
					int mod = f.getModifiers();
					if (isPrototype) {
						if (Modifier.isStatic(mod) && Modifier.isPublic(mod)) {
							result = f.get(null);
							found = true;
						}
					} else {
						if (!Modifier.isStatic(mod) && Modifier.isPublic(mod)) {
							result = f.get(javaObject);
							found = true;
						}
					}
				} catch (SecurityException e) {
					found = false;
				} catch (NoSuchFieldException e) {
					found = false;
				} catch (IllegalArgumentException e) {
					found = false;
				} catch (IllegalAccessException e) {
					found = false;
				}
			}
	
			// Last attempt, only when the caller hints a boolean result: "enabled" is tried as
			// "isEnabled", always as a plain no-argument method, even for dynamic wrappers.
			if (!found
					&& "boolean".equalsIgnoreCase(preferedResultType)) {
				// Hm, irgendwie ist doof gelaufen, darum untersuchen wir, ob
				// ein "is" vorne vor dem String passt
				String methName = "is"
						+ Character.toUpperCase(name.charAt(0))
						+ name.substring(1);
				Method m;
				try {
					m = javaClass.getMethod(methName, (Class[]) null);
					if (javaObject != null) {
						m = javaObject.getClass().getMethod(methName,
								(Class[]) null);
					}
					int mod = m.getModifiers();
					if (isPrototype) {
						if (Modifier.isStatic(mod) && Modifier.isPublic(mod)) {
							result = m.invoke(null, (Object[]) null);
							found = true;
						}
					} else {
						if (!Modifier.isStatic(mod) && Modifier.isPublic(mod)) {
							result = m.invoke(javaObject, (Object[]) null);
							found = true;
						}
					}
				} catch (SecurityException e1) {
					found = false;
				} catch (IllegalArgumentException e1) {
					found = false;
				} catch (NoSuchMethodException e1) {
					found = false;
				} catch (IllegalAccessException e1) {
					found = false;
				} catch (InvocationTargetException e1) {
					found = false;
					error = e1;
				}
			}
		} finally
		{
			ClassUtils.overrideThreadContextClassLoader(old);
		}

		// Precedence: a found result wins, else a recorded getter exception is thrown, else the
		// sentinel is returned.
		if (!found) {

			if (error != null) {
				throw error;
			}

			return NOT_FOUND_OBJECT;
		}
		
		return result;
	}
	
	/**
	 * Lists the property names exposed by the wrapped class: names derived
	 * from public no-argument getters and the names of public fields, sorted.
	 * 
	 */
	public static String[] dynamicIds(DynamicWrapper wrapper) {

		// Getter-derived keys are added without a duplicate check; fields are checked against them
		// below.
		Vector<String> keys = new Vector<String>();
		Class<?> javaClass = wrapper.getWrappedClass();
		
		// getMethods yields public methods, including static ones, so the list mixes prototype and
		// instance members.
		Method methods[] = javaClass.getMethods();
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			if (Modifier.isPublic(m.getModifiers())) {
				String name = m.getName();
				// Accepts no-argument "getX..." methods whose fourth character is upper case,
				// skipping getClass and getFactory.
				if (!("getClass".equals(name) || "getFactory".equals(name))
						&& name.length() > 3 && name.startsWith("get")
						&& m.getParameterTypes().length == 0
						&& Character.isUpperCase(name.charAt(3))) {

					String key;
					// Only the first letter after "get" is lowered: "getURL" gives "uRL", "getX"
					// gives "x".
					if (name.length() > 4) {
						key = Character.toLowerCase(name.charAt(3))
								+ name.substring(4);
					} else {
						key = "" + Character.toLowerCase(name.charAt(3));
					}
					keys.add(key);
				}
			}
		}
		// Public fields are added unless a getter already produced the same key.
		Field fields[] = javaClass.getFields();
		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			if (Modifier.isPublic(f.getModifiers())) {
				String name = f.getName();
				if (!keys.contains(name)) {
					keys.add(name);
				}
			}
		}
		// Natural String order, so upper-case keys sort before lower-case ones.
		Collections.sort(keys);
		String arr[] = new String[keys.size()];
		return keys.toArray(arr);
	}
	
	/**
	 * This method is the proxy to determine the behaviour of 'in' script operator.   
	 * 
	 */
	public static boolean dynamicHas(DynamicWrapper wrapper, String name) {
		// Untersucht, ob es ein Feld / eine Methode gibt
		boolean found = false;
		Class<?> javaClass = wrapper.getWrappedClass();
		Object javaObject = wrapper.getJavaObject();
		boolean isPrototype = wrapper.isPrototype();
		// Null or empty names are never present.
		if (StringUtils.isEmpty(name)) {
			return false;
		}
		if (!found) {
			// Only a "get" getter is checked here; "is" getters and annotated dynamic accessors
			// are not considered, and nothing is invoked.
			String methName = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
			Method m;
			try {
				// The getter must exist on the wrapped class, then the runtime class's version is
				// used if there is an instance.
				m = javaClass.getMethod(methName, (Class[]) null);

				if (javaObject != null) {
					m = javaObject.getClass().getMethod(methName,(Class[]) null);
				}

				int mod = m.getModifiers();
				if (isPrototype) {
					if (Modifier.isStatic(mod) && Modifier.isPublic(mod)) {
						found = true;
					}
				} else {
					if (!Modifier.isStatic(mod) && Modifier.isPublic(mod)) {
						found = true;
					}
				}
			} catch (SecurityException e1) {
				found = false;
			} catch (IllegalArgumentException e1) {
				found = false;
			} catch (NoSuchMethodException e1) {
				found = false;
			}
		}

		// Same field rule as dynamicGet: present on the wrapped class and of the staticness
		// matching the wrapper.
		if (!found) {
			try {
				Field f;
				f = javaClass.getField(name);
				if (javaObject != null) {
					f = javaObject.getClass().getField(name);
				}

				int mod = f.getModifiers();
				if (isPrototype) {
					if (Modifier.isStatic(mod) && Modifier.isPublic(mod)) {
						found = true;
					}
				} else {
					if (!Modifier.isStatic(mod) && Modifier.isPublic(mod)) {
						found = true;
					}
				}
			} catch (SecurityException e) {
				found = false;
			} catch (NoSuchFieldException e) {
				found = false;
			} catch (IllegalArgumentException e) {
				found = false;
			}
		}

		return found;
	}
	
	/**
	 * This method is the proxy for all property assignments made in a js file.
	 * It maps the assignment to a setter or a public field of the wrapped
	 * Java object and returns whether one was found.
	 * 
	 */
	public static boolean dynamicSet(DynamicWrapper wrapper, String name, Object setValue, String jsPropertyName ) throws InvocationTargetException {
		// Sucht einen Setter / ein Feld und setzt den Wert
		boolean found = false;
		// Remembers an exception thrown by a setter that was found, so it can be rethrown if the
		// field fallback also fails.
		InvocationTargetException error = null;
		Class<?> javaClass = wrapper.getWrappedClass();
		Object javaObject = wrapper.getJavaObject();
		boolean isPrototype = wrapper.isPrototype();
		
		// Null or empty names are reported as not set.
		if (StringUtils.isEmpty(name)) {
			return false;
		}

		// the constructor property is never set
		if (name.equalsIgnoreCase("constructor")) {
			return false;
		}
		
		// The context loader is switched for the setter call and restored in the finally block.
		ClassLoader old = ClassUtils.overrideThreadContextClassLoader(javaClass.getClassLoader());
		try {

			if (!found) {
				Method m;
				try {
				
					m = null;
					// With an instance the setter is looked up on its runtime class; dynamic
					// wrappers need an annotated three-parameter setter.
					if (javaObject != null) {
						if (wrapper.isDynamicInvocation()) {
							m = findDynamicSetterMethodName(javaObject.getClass(), name);
						} else {
							m = findSetterMethodName(javaObject.getClass(), name);
						}
					} else {
						if (wrapper.isDynamicInvocation()) {
							m = findDynamicSetterMethodName(javaClass, name);
						} else {
							m = findSetterMethodName(javaClass, name);
						}
					}
					int mod = m.getModifiers();
					// Dynamic setters take (wrapper, property name, value), so the value type is
					// parameter 2; plain setters take it at index 0.
					Class<?> desiredType = m.getParameterTypes()[wrapper.isDynamicInvocation() ? 2 : 0];
					// A suffix on the script name overrides the target type; jsPropertyName must
					// be non-null here. E.g. "port_IntValue" with 8080.0 converts to Integer 8080.
					if (jsPropertyName.endsWith("_IntValue")) {
						desiredType = int.class;
					}
					 else if (jsPropertyName.endsWith("_LongValue")) {
							desiredType = long.class;
					}
					 else if (jsPropertyName.endsWith("_FloatValue")) {
						 desiredType = float.class;
					 }
					// Conversion happens before the staticness check, so it runs even when the
					// setter is then skipped.
					Object realSetValue = convertArgument(setValue, desiredType);
					Object args[] = { realSetValue };
					// Prototype wrappers may only call public static setters, instance wrappers
					// only public non-static ones.
					if (isPrototype) {
						if (Modifier.isStatic(mod) && Modifier.isPublic(mod)) {
							if (wrapper.isDynamicInvocation()) {
								m.invoke(null, wrapper, jsPropertyName, realSetValue);
							}
							else {
								m.invoke(null, args);
							}
							found = true;
						}
					} else {
						if (!Modifier.isStatic(mod) && Modifier.isPublic(mod)) {
							if (wrapper.isDynamicInvocation()) {
								m.invoke(javaObject, wrapper,jsPropertyName,
										realSetValue);
							} else {
								m.invoke(javaObject, args);
							}

							found = true;
						}
					}
				} catch (SecurityException e1) {
					found = false;
				} catch (NoSuchMethodException e1) {
					found = false;
				} catch (IllegalAccessException e1) {
					found = false;
				} catch (InvocationTargetException e1) {
					error = e1;
					found = false;
				}
	
			}
	
			// Field fallback: the value is converted to the field's declared type before
			// assignment.
			if (!found) {
				// Wenn nichts gefunden wurde, dann wird ein Feldname angenommen
	
				try {
					Field f;
					// The field must exist on the wrapped class; the runtime class's field then
					// replaces it when an instance is present.
					f = javaClass.getField(name);
					if (javaObject != null) {
						f = javaObject.getClass().getField(name);
					}
	
					int mod = f.getModifiers();
					if (isPrototype) {
						if (Modifier.isStatic(mod) && Modifier.isPublic(mod)) {
							Object realSetValue = convertArgument(setValue, f.getType());
							f.set(null, realSetValue);
							found = true;
						}
					} else {
						if (!Modifier.isStatic(mod) && Modifier.isPublic(mod)) {
							Object realSetValue = convertArgument(setValue, f.getType());
							f.set(javaObject, realSetValue);
							found = true;
						}
					}
				} catch (SecurityException e) {
					found = false;
				} catch (NoSuchFieldException e) {
					found = false;
				} catch (IllegalAccessException e) {
					found = false;
				}
			}
		}
		finally
		{
			ClassUtils.overrideThreadContextClassLoader(old);
			
		}
	
		// A setter exception is only rethrown if the field fallback found nothing either.
		if (!found) {
			if (error != null) {
				throw error;
			}

			return false;
		}

		return true;
	}
	
	/**
	 * retrieve a public one-argument Java setter method of the given class
	 * for a property name
	 * 
	 * @param clazz
	 * @param name
	 * @throws NoSuchMethodException
	 */
	public static Method findSetterMethodName(Class<?> clazz, String name)
			throws NoSuchMethodException {
		// E.g. "port" becomes "setPort"; the first public one-parameter method of that name in
		// getMethods order wins, and that order is unspecified when overloads exist.
		String methName = "set" + Character.toUpperCase(name.charAt(0))
				+ name.substring(1);
		Method ms[] = clazz.getMethods();
		for (int i = 0; i < ms.length; i++) {
			Method m = ms[i];
			if (m.getName().equals(methName)) {
				if (m.getParameterTypes().length == 1) {
					return m;
				}
			}
		}

		// The exception message carries the setter name that was sought.
		throw new NoSuchMethodException(methName);
	}

	/**
	 * Matches a public three-parameter method whose PropertySetter annotation value equals the
	 * script name exactly, case included.
	 */
	public static Method findDynamicSetterMethodName(Class<?> clazz, String name)
			throws NoSuchMethodException {
		Method ms[] = clazz.getMethods();
		for (Method m : ms) {
			if (m.getParameterTypes().length == 3) {
				if (m
						.isAnnotationPresent(IDynamicObjectWrapper.PropertySetter.class)) {
					IDynamicObjectWrapper.PropertySetter annotation = m
							.getAnnotation(IDynamicObjectWrapper.PropertySetter.class);
					if (annotation != null && annotation.value().equals(name)) {
						return m;
					}
				}
			}
		}

		// The message is only a label; no method named this way is looked up.
		String methName = name + "Setter";
		throw new NoSuchMethodException(methName);
	}

	/**
	 * retrieve a public no-argument Java getter method ("get" or "is" prefix)
	 * of the given class for a property name
	 * 
	 * @param clazz
	 * @param name
	 * @throws NoSuchMethodException
	 */
	public static Method findGetterMethodName(Class<?> clazz, String name)
			throws NoSuchMethodException {
		// "active" is tried as "getActive" first, then as "isActive"; only no-argument methods
		// qualify.
		String methName = "get" + Character.toUpperCase(name.charAt(0))
				+ name.substring(1);
		Method ms[] = clazz.getMethods();
		for (int i = 0; i < ms.length; i++) {
			Method m = ms[i];
			if (m.getName().equals(methName)) {
				if (m.getParameterTypes().length == 0) {
					return m;
				}
			}
		}

		methName = "is"
				+ Character.toUpperCase(name.charAt(0)) + name.substring(1);
		ms = clazz.getMethods();
		for (int i = 0; i < ms.length; i++) {
			Method m = ms[i];
			if (m.getName().equals(methName)) {
				if (m.getParameterTypes().length == 0) {
					return m;
				}
			}
		}

		// When both fail the message names the "is" variant.
		throw new NoSuchMethodException(methName);
	}
	
	/**
	 * Scans public two-parameter methods; a method carrying EnumGetter is matched only by that
	 * annotation's value and is not tested for PropertyGetter.
	 */
	public static Method findDynamicGetterMethodName(Class<?> clazz,
			String name) throws NoSuchMethodException {
		Method ms[] = clazz.getMethods();
		for (Method m : ms) {
			if (m.getParameterTypes().length == 2) {
				if (m.isAnnotationPresent(IDynamicObjectWrapper.EnumGetter.class)) {
					IDynamicObjectWrapper.EnumGetter annotation = m
							.getAnnotation(IDynamicObjectWrapper.EnumGetter.class);
					if (annotation != null && annotation.value().equals(name)) {
						return m;
					}
				}
				else if (m
						.isAnnotationPresent(IDynamicObjectWrapper.PropertyGetter.class)) {
					IDynamicObjectWrapper.PropertyGetter annotation = m
							.getAnnotation(IDynamicObjectWrapper.PropertyGetter.class);
					if (annotation != null && annotation.value().equals(name)) {
						return m;
					}
				}
			}
		}

		String methName = name + "Getter";
		throw new NoSuchMethodException(methName);
	}

	/**
	 * Converts a script value to the Java type a setter or field expects, trying the special cases
	 * in order and handing the rest to Rhino's jsToJava.
	 */
	public static Object convertArgument(Object source, Class<?> desired) {

		// Reflection cannot pass null for a primitive, so primitives get zero or false; boxed and
		// reference types get null.
		if (source == null) {
			if (desired == int.class) {
				return new Integer(0);
			} else if (desired == long.class) {
				return new Long(0L);
			} else if (desired == double.class) {
				return new Double(0.0d);
			} else if (desired == float.class) {
				return new Float(0.0f);
			} else if (desired == short.class) {
				return new Short((short) 0);
			} else if (desired == byte.class) {
				return new Byte((byte) 0);
			} else if (desired == char.class) {
				return new Character((char) 0);
			} else if (desired == boolean.class) {
				return Boolean.FALSE;
			}

			return null;
		}

		// Wrapped Java objects are unwrapped and converted again, so nesting is handled
		// recursively.
		if (source instanceof Wrapper) {
			Object wrapped = ((Wrapper) source).unwrap();
				return convertArgument(wrapped, desired);
		}

		// A script array passed where Object is expected becomes an Object[] instead of the
		// NativeArray itself.
		if (desired.equals(Object.class) && source instanceof NativeArray) {
			Object ret = Context.jsToJava(source, Object[].class);
			return ret;


		}
		
		// Collection or List targets get a new ArrayList copied from the array's elements.
		if ((desired.equals(Collection.class) || desired.equals(List.class)) && source instanceof NativeArray) {
			return new ArrayList((NativeArray)source);
		}
		
			// Values that already fit are returned as is, except CharSequence values, which become
			// plain String.
			if (desired.isAssignableFrom(source.getClass())) {
				if (source instanceof CharSequence) {
					return source.toString();
				} else {
					return source;
				}
			}


		// Integral floating values lose their fraction: 3.0 gives "3", while 2.5 falls through to
		// toString and gives "2.5".
		if (desired == String.class) {
			// integral floating point values are written without a fraction
			if (source instanceof Float) {
				Float number = (Float) source;
				if (Math.round(number) == number) {
					return Long.valueOf(number.longValue()).toString();
				} else {
					log.debug("Desired class: 'String' - source class: 'Float' -> round failed");
				}
			} else if (source instanceof Double) {
				Double number = (Double) source;
				if (Math.round(number) == number) {
					return Long.valueOf(number.longValue()).toString();
				} else {
					log.debug("Desired class: 'String' - source class: 'Double' -> round failed");
				}
			}

			return source.toString();

		} else if ((desired == Integer.class) || (desired == int.class)) {
			try {
				return new Double(source.toString()).intValue();
			} catch (Exception ex) {
				log.debug("Desired class: 'Integer' - source class: '"
						+ source.getClass().getName() + "' -> 0 will be return");
				return new Integer(0);
			}
		} else if (desired == EncryptedString.class) {
			String d = null;
			try {
				d = (String) convertArgument(source, String.class);
				return new EncryptedString(d);
			} catch (Exception ex) {
				log.debug("Desired class: 'EncryptedString' - source class: '"
						+ source.getClass().getName()
						+ "' -> empty will be returned");
				return new EncryptedString("");
			}
		} else if ((desired == Long.class) || (desired == long.class)) {
			try {
				return new Double(source.toString()).longValue();
			} catch (Exception ex) {
				log.debug("Desired class: 'Long' - source class: '"
						+ source.getClass().getName() + "' -> 0 will be return");
				return new Long(0);
			}
		} else if ((desired == Double.class) || (desired == double.class)) {
			try {
				return new Double(source.toString()).doubleValue();
			} catch (Exception ex) {
				log.debug("Desired class: 'Double' - source class: '"
						+ source.getClass().getName()
						+ "' -> NaN will be return");
				return Double.NaN;
			}
		} else if ((desired == Float.class) || (desired == float.class)) {
			try {
				return new Double(source.toString()).floatValue();
			} catch (Exception ex) {
				log.debug("Desired class: 'Float' - source class: '"
						+ source.getClass().getName()
						+ "' -> NaN will be return");
				return Float.NaN;
			}
		} else if ((desired == Short.class) || (desired == short.class)) {
			try {
				return new Double(source.toString()).shortValue();
			} catch (Exception ex) {
				log.debug("Desired class: 'Short' - source class: '"
						+ source.getClass().getName() + "' -> 0 will be return");
				return new Short((short) 0);
			}
		} else if ((desired == Byte.class) || (desired == byte.class)) {
			try {
				return new Double(source.toString()).byteValue();
			} catch (Exception ex) {
				log.debug("Desired class: 'Byte' - source class: '"
						+ source.getClass().getName() + "' -> 0 will be return");
				return Byte.valueOf("0");
			}
		} else if ((desired == Boolean.class) || (desired == boolean.class)) {
			try {
				try {
					double d = new Double(source.toString());
					return d > 0;
				} catch (NumberFormatException e) {
					return Boolean.parseBoolean(source.toString());
				}
			} catch (Exception ex) {
				log.debug("Desired class: 'Boolean' - source class: '"
						+ source.getClass().getName()
						+ "' -> false will be return");
				return Boolean.FALSE;
			}
		} else if (Calendar.class.isAssignableFrom(desired)) {
		
				Object ret = Context.jsToJava(source, ScriptRuntime.DateClass);
				Calendar cal = Calendar.getInstance();
				cal.setTime((Date)ret);
				return cal;


		} else if (java.sql.Timestamp.class.isAssignableFrom(desired)) {
			Object ret = Context.jsToJava(source, ScriptRuntime.DateClass);
			return new Timestamp(((Date)ret).getTime());
		}
		else if(java.sql.Date.class.isAssignableFrom(desired)) {
			Object ret = Context.jsToJava(source, ScriptRuntime.DateClass);
			return new java.sql.Date(((Date)ret).getTime());
		}
		else if (java.util.Date.class.isAssignableFrom(desired)) {
			Object ret = Context.jsToJava(source, ScriptRuntime.DateClass);
			return ret;
		} else if (Map.class.isAssignableFrom(desired) && source instanceof NativeObject) {
			Map mapToReturn = null;
			try {
				// The requested map class is instantiated when it has an accessible no-argument
				// constructor; for an interface such as Map this fails and a HashMap is used,
				// which accepts null values.
				mapToReturn =(Map) desired.newInstance();
			} catch (InstantiationException e) {
				log.debug(e.getMessage(), e);
			} catch (IllegalAccessException e) {
				log.debug(e.getMessage(), e);
			}
			//in case we cannot create a new instance of the explicit class, we are using our auto boxing from javascript to
			//java -> Objects.
			if (mapToReturn == null) {
				//default:
				mapToReturn = new HashMap();
			}
			NativeObject nObject = (NativeObject)source;
			// Integer ids are read by index, others by name; every key is stored as a String, so
			// {1:"a"} gives key "1".
			Object[] ids = nObject.getAllIds();
			for (Object object : ids) {
				String key = object.toString();
				Object value = object instanceof Integer ? nObject.get(((Integer) object).intValue(), null) : nObject.get(key, null);
				// Nested values target Object: arrays become Object[], strings become String,
				// nested objects stay as NativeObject.
				Object val = convertArgument(value, Object.class);
				mapToReturn.put(object.toString(), val);
			}
			return mapToReturn;
		} else if (Hashtable.class == desired && source instanceof HashMap) {
			Hashtable toReturn = new Hashtable();
			HashMap input = (HashMap)source;
			
			for (Object key : input.keySet()){
				Object value = input.get(key);
				if (key != null && value != null) {
					toReturn.put(Context.jsToJava(key, Object.class), convertArgument(value, Object.class));
				}
			}
			
			return toReturn;
		}


		else {

			// Every other target type is left to Rhino's own conversion.
			Object ret = Context.jsToJava(source, desired);
			return ret;
		}

	}
	
}
