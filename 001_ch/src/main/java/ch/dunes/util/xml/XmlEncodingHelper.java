package ch.dunes.util.xml;

/**
 * Helpers for XML written by hand into a buffer.
 */
public final class XmlEncodingHelper {

	private XmlEncodingHelper() {
	}

	/**
	 * Appends the value as one or more CDATA sections that read back as the value: each "]]>" in
	 * it is split over two sections, since it would otherwise end the section early.
	 */
	public static void appendValidCDATA(StringBuilder buffer, String value) {
		buffer.append(toCDATA(value));
	}

	/**
	 * @see #appendValidCDATA(StringBuilder, String)
	 */
	public static void appendValidCDATA(StringBuffer buffer, String value) {
		buffer.append(toCDATA(value));
	}

	private static String toCDATA(String value) {
		return "<![CDATA[" + (value == null ? "" : value.replace("]]>", "]]]]><![CDATA[>")) + "]]>";
	}
}
