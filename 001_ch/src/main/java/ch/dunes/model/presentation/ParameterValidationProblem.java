package ch.dunes.model.presentation;

import java.io.Serializable;

/**
 * A value of a parameter that a type qualifier of its presentation refused.
 */
public class ParameterValidationProblem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String message;
	private final String description;
	private final String parameterName;
	private final String qualifierName;

	/**
	 * @param message
	 *            the short text of the problem
	 * @param description
	 *            the text shown to the user
	 * @param parameterName
	 *            the parameter whose value is refused
	 * @param qualifierName
	 *            the qualifier that refused it
	 */
	public ParameterValidationProblem(String message, String description, String parameterName, String qualifierName) {
		this.message = message;
		this.description = description;
		this.parameterName = parameterName;
		this.qualifierName = qualifierName;
	}

	public String getParameterName() {
		return parameterName;
	}

	/**
	 * Returns the description, followed by the message when it says something else, and the
	 * qualifier, e.g. "Value too high, maximum value is 10.0 (maxNumberValue: This field must be
	 * equal to or lower than 10.0)".
	 */
	public String getComplexDescription() {
		StringBuilder buffer = new StringBuilder(description != null ? description : String.valueOf(message));
		buffer.append(" (").append(qualifierName);
		if (message != null && !message.equals(description)) {
			buffer.append(": ").append(message);
		}
		buffer.append(")");
		return buffer.toString();
	}
}
