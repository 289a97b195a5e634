package ch.dunes.model.webview;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class to work with items from a WebView
 *
 */
public abstract class WebViewItem {
	
	public String path;

	/**
	 * Constructor for the item. Set its path.
	 * @param aPath the path to set.
	 * @throws IllegalArgumentException if the path is null.
	 */
	public WebViewItem(String aPath) {
		// Null is refused because isMatchingPath dereferences path and the path is used as a zip
		// entry name.
		if(aPath == null) {
			throw new IllegalArgumentException("Path cannot be null");
		}
		setPath(aPath);
	}
	/**
	 * @return Returns the path.
	 */
	public String getPath() {
		return path;
	}
	/**
	 * @param value The path to set.
	 */
	public void setPath(String value) {
		this.path = value;
	}

	public boolean isMatchingPath(String inPath) {
		// Exact, case-sensitive comparison; a null argument yields false.
		return path.equals(inPath);
	}

	/**
	 * @return Returns the type.
	 */
	public abstract String getType();
	
	/**
	 * Store the web view item to the given outputs tream.
	 * Inheriting class should commit the stream at this point
	 * @param out to commit to.
	 * @throws IOException if anything goes wrong. Inheriting
	 * class can completely ignore the IOException and process
	 * it so that no IOException is thrown here.
	 */
	public abstract void store(OutputStream out) throws IOException;
	
	/**
	 * Load the data from the inputstream to the item instance.
	 * Inheriting class are responsible for closing the stream
	 * @param in
	 */
	public abstract void load(InputStream in) throws IOException;
	
	/**
	 * @return a readable description of the content size.
	 */
	public abstract String getSizeInfo();
	
	/**
	 * @return the size of the content.
	 */
	public abstract long getSize();
	
	public abstract byte[] getContentAsBytes();
	
}
