package ch.dunes.model.webview;

import ch.dunes.model.Attribute;

/**
 * The owning WebView is transient, so it must be set again after deserialisation.
 */
public abstract class WebViewLink extends Attribute
{
	private static final long serialVersionUID = 1L;

	private transient WebView webView;

	/**
	 * Constructor initializing all settable fields.
	 *
	 * @param aTagName the tag name of the link.
	 * @param type the attribute type.
	 * @param anUri the value of the link.
	 * @throws IllegalArgumentException if aTagName is null
	 */
	public WebViewLink(String aTagName, String type, String anUri)
	{
		super(aTagName, type, anUri);

		// Checked after the super call, so the superclass already received the null name.
		if (aTagName == null)
		{
			throw new IllegalArgumentException("tagname cannot be null");
		}
	}

	/**
	 * Constructor initializing the name and the type.
	 *
	 * @param name the name of the link.
	 * @param type the attribute type.
	 */
	public WebViewLink(String name, String type)
	{
		super(name, type);
	}

	/**
	 * Throws NullPointerException when this link has no name.
	 */
	public boolean isMatchingName(String name)
	{
		return this.getName().equals(name);
	}

	public WebView getWebView()
	{
		return webView;
	}

	public void setWebView(WebView webView)
	{
		this.webView = webView;
	}
}
