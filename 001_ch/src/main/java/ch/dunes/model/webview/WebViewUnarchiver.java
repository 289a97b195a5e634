/*
 * Rebuilds WebView items, links and attributes from a zip archive held in memory. unarchive walks
 * the entries once. item-type.properties maps each item entry path to a type, links.xml is parsed
 * by XmlWebViewLinksReader, and each attribute_ entry becomes a property. Every other entry
 * becomes an item, created through WebViewItemFactory and loaded from that entry. unarchiveWebView
 * then copies these results into a new WebView.
 */
package ch.dunes.model.webview;

import ch.dunes.io.ByteArrayHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class WebViewUnarchiver
{
	private byte[] datas;
	private Collection<WebViewItem> items;
	private List<WebViewLink> links;
	/**
	 * Built once per instance and never cleared by unarchive, so types loaded from an earlier
	 * archive still apply to later ones.
	 */
	private Properties itemTypes = new Properties();
	private Properties webViewProperties;
	
	public WebViewUnarchiver()
	{
	}
	

	public Collection<WebViewItem> unarchiveWebViewItems( byte[] datas ) 
		throws IOException
	{
		unarchive( datas );
		
		return items;
	}
	public WebView unarchiveWebView( byte[] datas )
		throws IOException
	{
		unarchive(datas);
		
		WebView webView = null;
		
		// Without an attribute_id entry, no WebView is built and null is returned.
		if ( webViewProperties.getProperty("id") != null )
		{
			webView = new WebView( webViewProperties.getProperty("id") );
			webView.initWebViewContent();
			webView.setName( webViewProperties.getProperty("name") );
			webView.setDescription( webViewProperties.getProperty("description") );
			webView.setVersion(webViewProperties.getProperty("version"));
			String compatibility = webViewProperties.getProperty("compatibility-version");
			// A missing compatibility-version becomes 0; a non-numeric one throws
			// NumberFormatException.
			if (compatibility != null)
				webView.setWebViewVersion(Integer.parseInt(compatibility));
			else
				webView.setWebViewVersion(0);
				
			webView.setAllowedOperations(webViewProperties.getProperty("allowed-operations"));
			webView.setUrlFolder(webViewProperties.getProperty("url-folder"));
			webView.setWebViewLinks( links );
			webView.setWebViewItems( items );
		
			webView.saveWebViewItems();
			webView.saveWebViewLinks();	
		}
		
		return webView;
	}
	
	
	private void unarchive( byte[] datas )
	    throws IOException
	{
		items = new Vector<WebViewItem>();
		links = new Vector<WebViewLink>();
		webViewProperties = new Properties();
		
		// Null data leaves items, links and properties empty.
		if ( datas != null )
		{
			ByteArrayInputStream in = new ByteArrayInputStream( datas );
			ZipInputStream zin = new ZipInputStream( in );
			ZipEntry entry;
			
			boolean foundInfo = false;
			
			for (entry = zin.getNextEntry(); entry != null; entry = zin.getNextEntry())
			{
				if ( entry.getName().equals("VSO-WEBVIEW-INF/item-type.properties") )
				{
					itemTypes.load( zin );
					foundInfo = true;
				}
				else if (entry.getName().equals("VSO-WEBVIEW-INF/links.xml") )
				{
					if( links != null )
					{
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						ByteArrayHelper.fillOutputStream( zin, out, 1024 );
						String xml = new String( out.toByteArray() );
						
						XmlWebViewLinksReader reader = new XmlWebViewLinksReader();
						reader.parseWithContent(xml);
						
						links = reader.getLinks();
					}
				}
				else if (entry.getName().startsWith("VSO-WEBVIEW-INF/attribute_") )
				{
					// For example, the entry ending in attribute_name sets the property name.
					String attName = entry.getName().substring( "VSO-WEBVIEW-INF/attribute_".length() );
					webViewProperties.setProperty(attName, readAttribute( zin, (int) entry.getSize() ) );
				}
				else
				{
					// Order rule: item-type.properties must come before any item entry, or the
					// archive is rejected.
					if ( !foundInfo )
					{
						throw new IOException ( "Archive corrupted, entry 'VSO-WEBIEW-INF/item-type.properties' not set !" );
					}
					
					String path = entry.getName();
					String type = itemTypes.getProperty( path );
					
					// Entries without a listed type are skipped silently.
					if ( type != null )
					{
						WebViewItem item = WebViewItemFactory.getDefaultFactory().createItemOfType( type, path );
						// ZipInputStream reports end of stream at the end of the current entry, so
						// load reads just this entry.
						item.load( zin );
						items.add(item);
					}
				}
			}
			
			zin.close();
		}
	}
	
	private String readAttribute( ZipInputStream zin, int size ) throws IOException
	{
		//the entry size may be unknown
		if (size < 0)
			size = 1024;
		// The entry size only sets the initial buffer capacity, with 1024 used when the size is
		// unknown (-1). The text is decoded as UTF-8.
		ByteArrayOutputStream out = new ByteArrayOutputStream(size);
		ByteArrayHelper.fillOutputStream( zin, out, 1024 );
		return new String(out.toByteArray(), "UTF-8");
	}
}
