package ch.dunes.model.webview;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IOperationsVerifier;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectContentHolder;
import ch.dunes.model.dunes.IDunesObjectFactory;
import ch.dunes.model.dunes.ILockable;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.StringTruncator;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A WebView of the Virtual Object System.
 *
 */
public class WebView extends DunesObject implements IPackageable, IVersionable, 
	IDunesObjectContentHolder, IOperationsVerifier, ILockable {

	/**
	 * Bump when the serialized public fields change, since transient caches are not part of the
	 * stream.
	 */
	private static final long serialVersionUID = 7;
	public String name = null;
	public final static int STATE_ACTIVE = 1;
	public final static int STATE_NONACTIVE = 0;
	public final static int WEBVIEW_VERSION_3_0 = 0;
	public final static int WEBVIEW_VERSION_3_1 = 1;
	/**
	 * Also serves as the lock flag: setLocked and isLocked map true to STATE_ACTIVE.
	 */
	public int state = STATE_NONACTIVE;
	public String description = null;
	public String version;
	public String allowedOperations;
	public String urlFolder;
	public int webViewVersion = WEBVIEW_VERSION_3_1;
	public String xmlLinks;
	/**
	 * Transient caches are rebuilt lazily through the factory after deserialization or
	 * invalidate().
	 */
	private transient WebViewContent webViewContent;
	private transient Collection<WebViewItem> webViewItems;
	private transient List<WebViewLink> links;
	protected transient VersionHistory versionHistory;
	protected transient boolean versionHistoryLoaded = false;
	
	public WebView(String id) {
		super(id);
	}

	public WebView(IObjectFactory factory, String id) {
		super(factory, id);
	}

	public String getName() {
		return name;
	}

	/**
	 * @param value the name, truncated to 100 characters.
	 */
	public void setName(String value) {
		this.name = StringTruncator.truncate(value, 100);
	}

	public int getState() {
		return state;
	}

	public void setState(int value) {
		this.state = value;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @param string the description, truncated to 1024 characters.
	 */
	public void setDescription(String string) {
		this.description = StringTruncator.truncate(string, 1024);
	}

	/* (non-Javadoc)
	 * @see ch.dunes.model.dunes.DunesObject#getDunesObjectName()
	 */
	public String getDunesObjectName() {
		return "WebView";
	}

	/**
	 * Performs the work required to invalidate this web view.
	 */
	public synchronized void invalidate() {
		// Clears every cache under the access lock so a concurrent getter cannot see half-cleared
		// state; versionHistoryLoaded is reset so the next getVersionHistory refetches.
		synchronized(getAccessLock()) {
			webViewContent = null;
			links = null;
			webViewItems = null;
			if(versionHistory != null) {
				versionHistory.invalidate();
			}
			versionHistory = null;
			versionHistoryLoaded = false;
		}
	}

	/**
	 * Access to the webViewContent, loading it from the factory if needed.
	 * @return the content, or null if it could not be loaded.
	 */
	public WebViewContent getWebViewContent() {
		if(webViewContent == null) {
			// Returns null when the factory fails, since loadContent only prints the exception.
			loadContent(getFactory());
		}
		return webViewContent;
	}
	
	/**
	 * Loads the webViewItems of this WebView from its content.
	 */
	protected void loadWebViewContent() {
		synchronized(getAccessLock()) {
			loadWebViewItems();
		}
	}

	protected void loadWebViewItems() {
		try {
			WebViewUnarchiver unarchiver = new WebViewUnarchiver();
			// Throws NullPointerException if the content has not been loaded; on IOException
			// the content is dropped so the next access reloads it.
			webViewItems = unarchiver.unarchiveWebViewItems(getWebViewContent().getContent());
		} catch (IOException e) {
			webViewContent = null;
			throw new RuntimeException(e);
		}
	}
	
	protected void loadWebViewLinks() {
		XmlWebViewLinksReader reader = new XmlWebViewLinksReader();
		String xml = getXmlLinks();
		if(xml != null) {
			reader.loadWebViewLinksFromDBContent(this, xml);
		} else {
			// An empty list marks links as loaded, so checkXmlLinksLoaded does not reparse every
			// call.
			links = new Vector<WebViewLink>();
		}
	}

	/**
	 * Get the WebView content if needed.
	 *
	 */
	protected void checkContentLoaded() {
		if(webViewContent == null) {
			getWebViewContent();
		}
	}
	
	protected void checkXmlLinksLoaded() {
		if(links == null) {
			loadWebViewLinks();
		}
	}

	/**{@inheritDoc}
	 */
	public void loadContent() {
		loadContent(getFactory());
	}

	/**
	 * Loads the content of this webView.
	 */
	public void loadContent(final IObjectFactory factory) {
		// Content already present is never reloaded; call invalidate() first to force a fetch.
		if(webViewContent == null) {
			try {
				webViewContent = ((IWebViewFactory)factory).getWebViewContent(this);
				if(webViewContent != null) {
					// Items are unarchived immediately so getWebViewItems sees the stored items
					// rather than an empty list.
					loadWebViewContent();
				}
			} catch(RemoteException ex) {
				ex.printStackTrace();
			} catch (DunesServerException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**{@inheritDoc}
	 */
	public void saveContent() throws RemoteException, DunesServerException {
		synchronized(getAccessLock()) {
			// Items and links must be serialized into the content and xmlLinks before the factory
			// update, or stale data is written.
			saveWebViewItems();
			saveWebViewLinks();
			((IWebViewFactory)getFactory()).updateWebViewWithContent(this, getWebViewContent());
		}
	}

	protected void saveWebViewItems() {
		try {
			WebViewArchiver archiver = new WebViewArchiver();
			byte[] datas = archiver.archiveWebViewItems(getWebViewItems());
			getWebViewContent().setContent(datas);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	protected void saveWebViewLinks() {
		XmlWebViewLinksWriter writer = new XmlWebViewLinksWriter();
		String xml = writer.getXmlLinksFromWebView(this);
		setXmlLinks(xml);
	}

	public boolean isContentLoaded() {
		return webViewContent != null;
	}

	/**
	 * Get the collection of WebViewItem that compose this WebView.
	 * @return the items, never null.
	 */
	public Collection<WebViewItem> getWebViewItems() {
		synchronized(getAccessLock()) {
			// Loading the content also unarchives the items, so this must run before the null
			// check.
			checkContentLoaded();
			if(webViewItems == null) {
				webViewItems = new Vector<WebViewItem>();
			}
			return webViewItems;
		}
	}

	/**
	 * Add a WebViewItem to this WebView if it does not exist yet 
	 * at this path.
	 * @param item
	 */
	public void addWebViewItem(WebViewItem item, boolean allowOverwrite) {
		synchronized(getAccessLock()) {
			String path = item.getPath();
			WebViewItem already = getWebViewItemForPath(path);
			// Matching uses WebViewItem.isMatchingPath, i.e. exact path equality; a null path
			// never matches.
			if(already != null) {
				if(!allowOverwrite) {
					return;
				} else {
					getWebViewItems().remove(already);
				}
			}
			getWebViewItems().add(item);
		}
	}
	
	/**
	 * Removes a WebViewItem for the WebView.
	 * @param item to remove, can't be null.
	 */
	public void removeWebViewItem(WebViewItem item) {
		// Does nothing if items were never loaded; unlike the add methods it takes no lock.
		if(webViewItems != null) {
			webViewItems.remove(item);
		}
	}

	/**
	 * Get the WebViewItem for a given path in this WebView.
	 * @param path to look at, can be null
	 * @return the matching WebViewItem or null if not found in this WebView.
	 */
	public WebViewItem getWebViewItemForPath(String path) {
		Iterator<WebViewItem> it = getWebViewItems().iterator();
		for(; it.hasNext();) {
			WebViewItem item = it.next();
			if(item.isMatchingPath(path)) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Get all the web view links that are configured in this web view.
	 * @return the links, never null.
	 */
	public List<WebViewLink> getWebViewLinks() {
		synchronized(getAccessLock()) {
			checkXmlLinksLoaded();
			if(links == null) {
				links = new Vector<WebViewLink>();
			}
			return links;
		}
	}
	
	public void setWebViewLinks(List<WebViewLink> newLinks) {
		links = newLinks;
		if(links == null) {
			links = new Vector<WebViewLink>();
		}
		for(WebViewLink link : links) {
			link.setWebView(this);
		}
		// Keeps xmlLinks in step with the list so a later save or archive sees the new links.
		saveWebViewLinks();
	}
	
	/**
	 * Add a WebViewlink to this WebView if it does not exist yet 
	 * matching the given name.
	 * @param item
	 */
	public void addWebViewLink(WebViewLink item, boolean allowOverwrite) {
		synchronized(getAccessLock()) {
			String tagName = item.getName();
			WebViewLink already = getWebViewLinkForTagName(tagName);
			if(already != null) {
				if(!allowOverwrite) {
					return;
				} else {
					getWebViewLinks().remove(already);
				}
			}
			item.setWebView(this);
			getWebViewLinks().add(item);
			saveWebViewLinks();
		}
	}
	
	/**
	 * Removes a WebViewLink for the WebView.
	 * @param item to remove, can't be null.
	 */
	public void removeWebViewLink(WebViewLink item) {
		if(links != null && links.remove(item)) {
			// Detaches the link and rewrites xmlLinks only when it was actually in the list.
			item.setWebView(null);
			saveWebViewLinks();
		}
	}

	/**
	 * Get the WebViewLink for a given name in this WebView.
	 * @param name to look at, can be null
	 * @return the matching WebViewLink or null if not found in this WebView.
	 */
	public WebViewLink getWebViewLinkForTagName(String name) {
		Iterator<WebViewLink> it = getWebViewLinks().iterator();
		for(; it.hasNext();) {
			WebViewLink item = it.next();
			if(item.isMatchingName(name)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Initializes a new, empty webViewContent for this WebView.
	 */
	public void initWebViewContent() {
		webViewContent = new WebViewContent(getFactory(), getId());
		// A fresh content starts with no web view id; the clone path in WebViewHelper relies on
		// this.
		webViewContent.setWebViewId(null);
	}

	/**
	 * Set a new collection of WebViewItem.
	 * @param items to set.
	 */
	public void setWebViewItems(Collection<WebViewItem> items) {
		webViewItems = items;
		if(webViewItems == null) {
			webViewItems = new Vector<WebViewItem>();
		}
	}

	/**{@inheritDoc}
	 */
	public String getVersion() {
		return version;
	}

	/**{@inheritDoc}
	 */
	public void setVersion(String value) {
		version = value;
	}

	/**{@inheritDoc}
	 * The webView ID is used as the packageableID.
	 */
	public String getPackageableId() {
		return getId();
	}

	/**{@inheritDoc}
	 */
	public VersionHistory getVersionHistory() {
		// Fetches at most once; after a failure versionHistoryLoaded stays false and the next call
		// retries.
		loadVersionHistory((IVSOFactory)getFactory());	
		return versionHistory;
	}

	/**{@inheritDoc}
	 */
	public void setVersionHistory(VersionHistory value) {
		versionHistory = value;
		if(value != null) {
			versionHistory.setDunesObjectId(getId());
		}
		// Marks as loaded even for null so a later getVersionHistory does not overwrite the value
		// from the factory.
		versionHistoryLoaded = true;
	}

	/**
	 * Version content is the Base64 archive of this web view, as for resource elements.
	 */
	public String getVersionContent() {
		try {
			return java.util.Base64.getEncoder().encodeToString(new WebViewArchiver().archiveWebView(this));
		} catch (IOException | DunesServerException e) {
			throw new RuntimeException(e);
		}
	}

	/**{@inheritDoc}
	 */
	public IDunesObjectContent getDunesObjectContent() {
		return getWebViewContent();
	}

	/**{@inheritDoc}
	 */
	public void loadVersionHistory(final IObjectFactory factory) {
		if(!versionHistoryLoaded) {
			try {
				this.versionHistory = ((IDunesObjectFactory)factory).getVersionHistory(getId());
				versionHistoryLoaded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**{@inheritDoc}
	 */
	public void setDunesObjectContent(final IDunesObjectContent content) {
		this.webViewContent = (WebViewContent) content;
	}
	
	/**{@inheritDoc}
	 */
	public String getAllowedOperations() {
		return allowedOperations;
	}

	/**{@inheritDoc}
	 */
	public void setAllowedOperations(final String string) {
		allowedOperations = string;
	}
	
	/**{@inheritDoc}
	 */
	public void setLocked(boolean value) {
		state = value ? STATE_ACTIVE : STATE_NONACTIVE;
	}

	/**{@inheritDoc}
	 */
	public boolean isLocked() {
		return state == STATE_ACTIVE;
	}

	/**
	 * @return Returns the urlFolder.
	 */
	public String getUrlFolder() {
		return urlFolder;
	}
	
	/**
	 * @param value The urlFolder to set.
	 */
	public void setUrlFolder(String value) {
		this.urlFolder = value;
	}

	public int getWebViewVersion() {
		return webViewVersion;
	}

	public void setWebViewVersion(int value) {
		this.webViewVersion = value;
	}

	/**
	 * @return the xmlLinks
	 */
	public String getXmlLinks() {
		return xmlLinks;
	}

	/**
	 * @param value the xmlLinks to set
	 */
	public void setXmlLinks(String value) {
		this.xmlLinks = value;
	}

}
