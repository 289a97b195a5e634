package ch.dunes.model.type;

import ch.dunes.model.IParameter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites the references to a parameter in OGNL expressions and descriptions when the parameter
 * is renamed.
 */
public class OgnlParameterChangeHelper {

	private OgnlParameterChangeHelper() {
	}

	/**
	 * Replaces every reference to the old parameter name by the new one. A reference is the name
	 * not followed by a word character, and preceded by '#' when withSharp is set (as in
	 * "#vm.name"), or standing as a whole word otherwise. The text is returned unchanged when it is
	 * null, when either parameter is null or when the name did not change.
	 */
	public static String computeStringForParameterChange(String text, IParameter oldValue, IParameter parameter, boolean withSharp) {
		if (text == null || oldValue == null || parameter == null) {
			return text;
		}
		String oldName = oldValue.getName();
		String newName = parameter.getName();
		if (oldName == null || newName == null || oldName.equals(newName)) {
			return text;
		}
		String prefix = withSharp ? "#" : "";
		Pattern pattern = Pattern.compile((withSharp ? "#" : "\\b") + Pattern.quote(oldName) + "(?!\\w)");
		return pattern.matcher(text).replaceAll(Matcher.quoteReplacement(prefix + newName));
	}
}
