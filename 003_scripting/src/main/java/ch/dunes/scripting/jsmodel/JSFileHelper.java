/*
 * Exposes a script class named FileHelper whose only static function, test, returns its input
 * prefixed with four '>' characters.
 */
package ch.dunes.scripting.jsmodel;

import org.mozilla.javascript.ScriptableObject;

public class JSFileHelper extends ScriptableObject {

	private static final long serialVersionUID = 1L;
	public static final String JS_NAME = "FileHelper";
	
	public static String jsStaticFunction_test(String input) {
		return ">>>>" + input;
	}
	
	public String getClassName() {
		return JS_NAME;
	}

}
