/*
 * Names of the entries inside the zip archive that WebViewArchiver writes.
 */
package ch.dunes.model.webview;

public interface WebViewConstants {
	public static final String INFO_ENTRY_NAME = "VSO-WEBVIEW-INF/item-type.properties";
	public static final String LINKS_ENTRY_NAME = "VSO-WEBVIEW-INF/links.xml";
	/**
	 * The attribute name is appended, e.g. "VSO-WEBVIEW-INF/attribute_name".
	 */
	public static final String ATTRIBUTE_BASE_ENTRY_NAME = "VSO-WEBVIEW-INF/attribute_";
	public static final String WORKING_DIRECTORY_INFO = "VSO-WEBVIEW-INF";
	public static final String INFO_FILE_NAME = ".webview.xml";
}
