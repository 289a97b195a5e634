package ch.dunes.model.webview;

import ch.dunes.io.ByteArrayHelper;
import ch.dunes.util.DunesServerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Archiver working with a WebView.
 *
 */
public class WebViewArchiver {

	/**
	 * Instances keep state between calls; archive() reuses the last webView and items given.
	 */
	private byte[] datas;
	private Collection<WebViewItem> items;
	private Properties itemTypes = new Properties();
	private WebView webView;

	/**
	 * Takes the web view items and push the archive to a datas byte array.
	 * @param items to store.
	 * @throws IOException
	 */
	public byte[] archiveWebViewItems(Collection<WebViewItem> items) throws IOException {
		this.items = items;
		archive();
		return datas;
	}
	
	/**
	 * Takes a webview object and push the archive to a datas byte array.
	 * The webViewItems will be read from the webView object.
	 * @param webView to archive
	 * @throws IOException
	 */
	public byte[] archiveWebView(WebView webView) throws IOException, DunesServerException {
		this.webView = webView;
		this.items = webView.getWebViewItems();
		archive();
		return datas;
	}

	/**
	 * Execute the work regarding the webView or items
	 * @throws IOException if anything goes wrong.
	 */
	public void archive() throws IOException {
		// itemTypes is cleared so types from a previous archive() do not leak into this one.
		itemTypes.clear();
		ByteArrayOutputStream output = new ByteArrayOutputStream(10000);
		ZipOutputStream zos = new ZipOutputStream(output);
		// Attributes and links are written only for archiveWebView; archiveWebViewItems produces
		// just the type index and item entries.
		if(webView != null) {
			appendWebViewEntry(zos);
			appendLinksEntry(zos);
		}
		if(items != null) {
			appendItemTypeEntry(zos);
			for(WebViewItem item : items) {
				appendWebViewItem(zos, item);
			}
		}
		zos.flush();
		zos.close();
		output.close();
		// toByteArray must follow close() so the zip central directory is included.
		datas = output.toByteArray();
	}
	
	private void appendLinksEntry(ZipOutputStream zos) throws IOException {
		ZipEntry entry = new ZipEntry(WebViewConstants.LINKS_ENTRY_NAME);
		zos.putNextEntry(entry);
		
		String xml = webView.getXmlLinks();
		if(xml != null) {
			// Uses the platform default charset, unlike storeAttribute which always encodes UTF-8.
			ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes());
			ByteArrayHelper.fillOutputStream(in, zos, 1024);
		}
		zos.flush();
	}

	private void appendWebViewEntry(ZipOutputStream zos) throws IOException {
		
		storeAttribute(zos, "id", webView.getId());
		
		storeAttribute(zos, "name", webView.getName());
		
		storeAttribute(zos, "description", webView.getDescription());
		
		storeAttribute(zos, "version", webView.getVersion());
		
		storeAttribute(zos, "allowed-operations", webView.getAllowedOperations());
		
		storeAttribute(zos, "url-folder", webView.getUrlFolder());
		
		// Stored as decimal text, e.g. WEBVIEW_VERSION_3_1 becomes "1".
		storeAttribute(zos, "compatibility-version", webView.getWebViewVersion() + "");
		
	}
	
	private void storeAttribute(ZipOutputStream zos, String name, String value) throws IOException {
		ZipEntry entry = new ZipEntry(WebViewConstants.ATTRIBUTE_BASE_ENTRY_NAME + name);
		zos.putNextEntry(entry);
		// A null value still creates an empty entry, so every attribute name is always present in
		// the archive.
		if(value != null) {
			ByteArrayInputStream in = new ByteArrayInputStream(value.getBytes("UTF-8"));
			ByteArrayHelper.fillOutputStream(in, zos, 1024);
		}
		zos.flush();
	}

	private void appendItemTypeEntry(ZipOutputStream zos) throws IOException {
		ZipEntry entry = new ZipEntry(WebViewConstants.INFO_ENTRY_NAME);
		zos.putNextEntry(entry);
		for(WebViewItem item : items) {
			// Maps each item path to its type so the unarchiver knows which WebViewItem class to
			// build; a duplicate path keeps the last type.
			itemTypes.setProperty(item.getPath(), item.getType());
		}
		itemTypes.store(zos, "Don't modify");
		zos.flush();
	}

	private void appendWebViewItem(ZipOutputStream zos, WebViewItem item) throws IOException {
		// The item path is the zip entry name, so paths must be unique within one archive.
		ZipEntry entry = new ZipEntry(item.getPath());
		zos.putNextEntry(entry);
		item.store(zos);
		zos.flush();
	}

}
