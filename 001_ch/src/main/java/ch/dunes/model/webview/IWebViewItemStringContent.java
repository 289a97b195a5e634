package ch.dunes.model.webview;

/**
 * Implemented by items that can give their content as a single string.
 */
public interface IWebViewItemStringContent {
	
	/**
	 *  return the string representation of this WebViewItem
	 */
	public String getStringValue();

	
}
