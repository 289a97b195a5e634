package ch.dunes.model.presentation;

/**
 * Formats a description that holds expressions written "${expression}": each expression is
 * replaced by the text its delegate gives for it, e.g. "Host ${#vm.host} is down" with a delegate
 * evaluating "#vm.host".
 */
public class PresentationDescriptionFormat {

	private static final String START = "${";
	private static final String END = "}";

	private final PresentationDescriptionFormatDelegate delegate;

	public PresentationDescriptionFormat(PresentationDescriptionFormatDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Returns null for null text. A "${" that is never closed is kept as it is, with the rest of the
	 * text.
	 */
	public String format(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		int position = 0;
		int start = text.indexOf(START);
		while (start != -1) {
			int end = text.indexOf(END, start + START.length());
			if (end == -1) {
				break;
			}
			result.append(text, position, start);
			result.append(delegate.convertTextArgument(text.substring(start + START.length(), end).trim()));
			position = end + END.length();
			start = text.indexOf(START, position);
		}
		result.append(text.substring(position));
		return result.toString();
	}
}
