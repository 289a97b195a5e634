package ch.dunes.vso.sdk;

import java.lang.reflect.Method;

import org.mozilla.javascript.Scriptable;

/**
 * Translates a scripting member name of a wrapper into its Java name, with the scripting type
 * preferred for its result. A strict translator stands for a name that a strict object does not
 * map: no Java method is found for it.
 */
public class DynamicWrapperTranslator {

	private final String m_javaName;
	private final String m_preferedResultType;
	private final boolean m_strict;

	public DynamicWrapperTranslator(String javaName, String preferedResultType, boolean strict) {
		m_javaName = javaName;
		m_preferedResultType = preferedResultType;
		m_strict = strict;
	}

	public String getJavaName() {
		return m_javaName;
	}

	/**
	 * @return the scripting type preferred for the result, or null
	 */
	public String getPreferedResultType() {
		return m_preferedResultType;
	}

	/**
	 * @param thisObj the wrapper the method is called on
	 * @return the public method of the wrapped class named as the Java name, the one with the most
	 *         parameters when there are several (missing script arguments get default values);
	 *         null when there is none or the translator is strict
	 */
	public Method findMethodForScritable(Scriptable thisObj) {
		if (m_strict) {
			return null;
		}
		Method result = null;
		for (Method method : ((DynamicWrapper) thisObj).getWrappedClass().getMethods()) {
			if (method.getName().equals(m_javaName)
					&& (result == null || method.getParameterTypes().length > result.getParameterTypes().length)) {
				result = method;
			}
		}
		return result;
	}

	/**
	 * @return the Java name, as shown in error messages
	 */
	public String getDescription() {
		return m_javaName;
	}
}
