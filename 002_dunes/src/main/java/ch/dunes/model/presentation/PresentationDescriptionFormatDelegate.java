package ch.dunes.model.presentation;

/**
 * Gives the text that replaces an expression of a description, see
 * {@link PresentationDescriptionFormat}.
 */
public interface PresentationDescriptionFormatDelegate {

	/**
	 * Returns the text for the expression found between "${" and "}".
	 */
	public String convertTextArgument(String value);
}
