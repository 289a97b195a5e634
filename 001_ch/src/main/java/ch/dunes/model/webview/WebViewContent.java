/*
 * Holds the stored bytes of a WebView, which WebView.saveWebViewItems fills with the zip archive
 * from WebViewArchiver, and links back through webViewId. Its content signature is cached in a
 * transient field and fetched from the factory on first use, which requires that factory to be an
 * IDunesObjectFactory.
 */
package ch.dunes.model.webview;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectFactory;

/**
 * Class implementing the storable part of a WebView.
 *
 */
public class WebViewContent extends DunesObject implements IDunesObjectContent, IContentApproval {

	private static final long serialVersionUID = 5;
	public String webViewId;
	public byte[] content;
	/**
	 * Transient, so it is not serialized and is fetched again after deserialization.
	 */
	protected transient ContentSignature contentSignature;

	public WebViewContent(String id) {
		super(id);
	}
	
	public WebViewContent(IObjectFactory factory, String id) {
		super(factory, id);
	}

	public String getWebViewId() {
		return webViewId;
	}

	/**{@inheritDoc}
	 */
	public void setWebViewId(String value) {
		webViewId = value;
	}

	public byte[] getContent() {
		return content;
	}

	/**{@inheritDoc}
	 */
	public void setContent(byte[] value) {
		content = value;
	}

	/* (non-Javadoc)
	 * @see ch.dunes.model.dunes.DunesObject#getDunesObjectName()
	 */
	public String getDunesObjectName() {
		return "WebViewContent";
	}

	/* (non-Javadoc)
	 * @see ch.dunes.model.dunes.DunesObject#invalidate()
	 */
	public void invalidate() {
		// Only the cached signature is dropped; the content bytes and webViewId stay.
		contentSignature = null;
	}
	
	/**{@inheritDoc}
	 */
	public ContentSignature getContentSignature() {
		if(contentSignature == null) {
			try {
				// Any failure is printed and null is returned, so the fetch is retried on the next
				// call.
				contentSignature = ((IDunesObjectFactory)getFactory()).getContentSignature(getId());
			} catch(Exception ex) {
				ex.printStackTrace(); 
			}
		}
		return contentSignature;
	}

	/**{@inheritDoc}
	 */
	public void setContentSignature(ContentSignature value) {
		contentSignature = value;
		if(value != null) {
			// Stamps the signature with this content's id so it is tied to this object.
			contentSignature.setDunesObjectId(getId());
		}
	}

	/**{@inheritDoc}
	 */
	public void loadContentSignature(IObjectFactory factory) {
		// Same lazy fetch as getContentSignature, but through the given factory and without
		// returning the result.
		if(contentSignature == null) {
			try {
				contentSignature = ((IDunesObjectFactory)factory).getContentSignature(getId());
			} catch(Exception ex) {
				ex.printStackTrace(); 
			}
		}
	}

	/**{@inheritDoc}
	 */
	public boolean hasContentSignature() {
		return contentSignature != null;
	}

	/**{@inheritDoc}
	 */
	public byte[] getDataToSign() {
		// The signed data is the content array itself, the same reference as getContent returns.
		return content;
	}

}
