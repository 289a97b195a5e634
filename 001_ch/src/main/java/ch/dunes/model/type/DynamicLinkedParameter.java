package ch.dunes.model.type;

import java.io.Serializable;

/**
 * Older form of a link to another parameter, stored as "parameter" or "parameter/attribute", where
 * the attribute may itself be a path such as "host/name".
 */
public class DynamicLinkedParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final char DELIMITER = '/';

	private final String parameterName;
	private final String attributePath;

	/**
	 * Splits at the first '/'; without one the whole text is the parameter name and there is no
	 * attribute.
	 */
	public DynamicLinkedParameter(String totalString) {
		int i = totalString.indexOf(DELIMITER);
		if (i == -1) {
			parameterName = totalString.trim();
			attributePath = null;
		} else {
			parameterName = totalString.substring(0, i).trim();
			attributePath = totalString.substring(i + 1).trim();
		}
		if (parameterName.length() == 0) {
			throw new IllegalArgumentException("No linked parameter in '" + totalString + "'");
		}
	}

	/**
	 * Returns the derived value as a property path from the parameter, e.g. "vm/host/name" gives
	 * "vm.host.name" and "vm" gives "vm".
	 */
	public String getDerivedAttributeName() {
		if (attributePath == null || attributePath.length() == 0) {
			return parameterName;
		}
		return parameterName + "." + attributePath.replace(DELIMITER, '.');
	}

	/**
	 * Returns the OGNL expression reading the linked value, e.g. "#vm.host".
	 */
	public String getOgnlInvocation() {
		return "#" + getDerivedAttributeName();
	}

	public String toStringValue() {
		if (attributePath == null) {
			return parameterName;
		}
		return parameterName + DELIMITER + attributePath;
	}
}
