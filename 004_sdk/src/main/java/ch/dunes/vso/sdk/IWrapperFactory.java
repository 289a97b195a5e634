package ch.dunes.vso.sdk;

import org.mozilla.javascript.Scriptable;

/**
 * What a scripting wrapper asks of the plug-in that defines its type: its name, the class loader
 * its Java calls run with, and the wrapping of values.
 */
public interface IWrapperFactory {

	/**
	 * @return the name reported for the wrapped objects (the plug-in's name)
	 */
	String getWrapperName();

	/**
	 * @return the class loader set as context class loader while a wrapped method runs
	 */
	ClassLoader getWrapperClassLoader();

	/**
	 * @param preferedResultType scripting type wanted, or null
	 * @return the scripting object for the Java object
	 */
	Scriptable wrapObject(Object obj, Scriptable scope, String preferedResultType);

	/**
	 * @return the Java object behind a scripting object, or null
	 */
	Object unwrapObject(Object obj);
}
