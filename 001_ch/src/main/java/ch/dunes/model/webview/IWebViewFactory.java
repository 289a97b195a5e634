/*
 * Declares the remote operations for reading and storing WebView objects and their content, each
 * of which may throw RemoteException or DunesServerException. Every method carries a method id and
 * a license annotation; the writing methods, except importWebView, list SERVER and REPOSITORY
 * there, while lookups and import leave it empty. WebView relies on getWebViewContent to load its
 * content lazily and on updateWebViewWithContent to persist it from saveContent.
 */
package ch.dunes.model.webview;

import ch.dunes.model.annotation.VSOAllowedLicense;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.annotation.VSOServerType;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;

/**
 * An interface for a factory able to retrieve
 * WebView objects from persistent storage.
 *
 */
public interface IWebViewFactory {
	
	@VSOMethodId("getWebViewForId")
	@VSOAllowedLicense
	public WebView getWebViewForId(String id) throws RemoteException, DunesServerException;

	@VSOMethodId("insertWebView")
	@VSOAllowedLicense ({VSOServerType.SERVER, VSOServerType.REPOSITORY})
	public WebView insertWebView(WebView webView) throws RemoteException, DunesServerException;
	
	/**
	 * Stores a new web view together with its content and version history in one call, returning
	 * the stored WebView.
	 */
	@VSOMethodId("insertNewWebView")
	@VSOAllowedLicense ({VSOServerType.SERVER, VSOServerType.REPOSITORY})
	public WebView insertNewWebView(WebView webView,
			WebViewContent webViewContent, VersionHistory versionHistory)
			throws RemoteException, DunesServerException;

	/**
	 * Like insertNewWebView, but also takes a ContentSignature, and its license annotation lists
	 * no server types.
	 */
	@VSOMethodId("importWebView")
	@VSOAllowedLicense
	public WebView importWebView(WebView webView, WebViewContent webViewContent, VersionHistory versionHistory, ContentSignature signature) throws RemoteException, DunesServerException;

	/**
	 * Takes only the WebView, whereas updateWebViewWithContent also receives the content object.
	 */
	@VSOMethodId("updateWebViewOnly")
	@VSOAllowedLicense ({VSOServerType.SERVER, VSOServerType.REPOSITORY})
	public void updateWebViewOnly(WebView webView) throws RemoteException, DunesServerException;

	@VSOMethodId("deleteWebView")
	@VSOAllowedLicense ({VSOServerType.SERVER, VSOServerType.REPOSITORY})
	public void deleteWebView(WebView webView) throws RemoteException, DunesServerException;
	
	/**
	 * Returns a raw Collection, so callers must cast its elements themselves.
	 */
	@VSOMethodId("getAllWebViews")
	@VSOAllowedLicense
	public Collection getAllWebViews() throws RemoteException, DunesServerException;

	@VSOMethodId("getWebViewForName")
	@VSOAllowedLicense
	public WebView getWebViewForName(String webViewName)
		throws RemoteException, DunesServerException;

	@VSOMethodId("getWebViewForUrlFolder")
	@VSOAllowedLicense
	public WebView getWebViewForUrlFolder(String webViewUrlFolder)
		throws RemoteException, DunesServerException;
	
	/**
	 * WebView.loadContent calls this; a null result leaves the view's content unloaded, so its
	 * getWebViewContent returns null.
	 */
	@VSOMethodId("getWebViewContent")
	@VSOAllowedLicense
	public WebViewContent getWebViewContent(WebView webView)
		throws RemoteException, DunesServerException;
	
	/**
	 * WebView.saveContent calls this under its access lock, after archiving the items into the
	 * content bytes and the links into xmlLinks.
	 */
	@VSOMethodId("updateWebViewWithContent")
	@VSOAllowedLicense ({VSOServerType.SERVER, VSOServerType.REPOSITORY})
	public void updateWebViewWithContent(WebView webView, WebViewContent webViewContent) 
		throws RemoteException, DunesServerException;


}
