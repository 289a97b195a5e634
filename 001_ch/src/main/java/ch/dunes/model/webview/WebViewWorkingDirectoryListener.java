/*
 * Callbacks that a WebViewWorkingDirectory fires after an item file is loaded, after it is
 * written, or when loading it fails with a non-I/O error.
 */
package ch.dunes.model.webview;

import java.io.File;

public interface WebViewWorkingDirectoryListener {

	public void webViewItemLoaded(WebViewWorkingDirectory workingDirectory, WebViewItem item, File f);
	
	public void webViewItemStored(WebViewWorkingDirectory workingDirectory, WebViewItem item, File f, boolean overwrite);
	
	public void webViewItemLoadingError(WebViewWorkingDirectory workingDirectory, WebViewItem item, File f, Exception ex);
}
