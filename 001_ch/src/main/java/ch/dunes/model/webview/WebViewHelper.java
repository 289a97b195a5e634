/*
 * Static helpers over WebView: they pick out the WAR items, copy one web view's fields and content
 * into another or into a fresh web view, and check whether a URL folder is used by other web views
 * through a factory query. Copying reads the source's content and version history, so these load
 * through the source's factory if needed.
 */
package ch.dunes.model.webview;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionEqual;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * A Helper for a WebView.
 *
 */
public class WebViewHelper {

	private static final String REGEXP_PATTERN = "a-zA-Z0-9_-";  
	/**
	 * Matches one character that is not a letter, digit, underscore or hyphen; in "my app!" both
	 * the space and "!" match.
	 */
	public static final String REPLACEMENT_REGEXP = "[^"+REGEXP_PATTERN+"]";
	public static final String MATCHING_REGEXP = "["+REGEXP_PATTERN+"]*";


	private WebViewHelper() {
		super();
	}

	public static Collection<WebViewItemWar> getWebApplicationItems(WebView view) {
		Vector<WebViewItemWar> result = new Vector<WebViewItemWar>();
		Collection<WebViewItem> items = view.getWebViewItems();
		for(WebViewItem item : items) {
			if(item instanceof WebViewItemWar) {
				result.add((WebViewItemWar) item);
			}
		}
		return result;
	}


	public static WebView cloneWebView(WebView other, String name) {
		WebView result = new WebView(null, null);
		// Gives the factory-less result empty content, so the copy's setContent has a target
		// instead of a factory load.
		result.initWebViewContent();

		cloneWebView(other, result);
		
		// Set after the copy, which would otherwise overwrite it with the source's name.
		result.setName(name);
		
		return result;
	}

	/**
	 * Copies the attributes and content of other into result.
	 * @param other the web view to copy from
	 * @param result the web view to copy to
	 */
	public static void cloneWebView(WebView other, WebView result) {
		result.setName(other.getName());
		result.setDescription(other.getDescription());
		result.getWebViewContent().setContent(other.getWebViewContent().getContent());
		result.setXmlLinks(other.getXmlLinks());
		result.setVersion(other.getVersion());
		result.setWebViewVersion(other.getWebViewVersion());
		// Builds a separate history from the source's XML, tied to the result's id.
		result.setVersionHistory(VersionHistory.newWithXmlContent(other.getVersionHistory().getXmlContent()));
		result.setAllowedOperations(other.getAllowedOperations());
		result.setUrlFolder(other.getUrlFolder());
	}
	
	public static boolean isUrlPathUnique(String urlPath, WebView self, IVSOFactory factory) {
		WebView wv = self;
		try {
			DunesQuery query = new DunesQuery(new QueryExpressionEqual("urlFolder", urlPath) );
			DunesQueryResult result = factory.findForQuery("WebView", query);
			if(result == null || result.getTotalCount() <= 0) {
				return true;
			}

			List elements = result.getElements();
			if(wv != null) {
				// List.remove uses equals, so the web view's own entry is dropped and its current
				// folder does not count as a clash.
				elements.remove(wv);
			}
			if(elements.size() > 0){
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any query failure reports the path as not unique.
		return false;
	}

}
