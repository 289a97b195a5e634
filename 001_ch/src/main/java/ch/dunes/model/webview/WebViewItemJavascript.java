/*
 * Holds a script as a String with type application/x-javascript. WebViewItemTextContent also lists
 * the js extension and the factory checks it first, so this class is reached through
 * createItemOfType with its TYPE rather than by file name. Text is decoded and encoded with the
 * platform default charset. getStringValue delegates to getHtmlContent, which returns textContent.
 */
package ch.dunes.model.webview;

import ch.dunes.io.ByteArrayHelper;
import ch.dunes.util.SizeHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;

public class WebViewItemJavascript extends WebViewItem implements IWebViewItemStringContent
{
	public static final String TYPE = "application/x-javascript";
	public static final String[] EXT = {"js"};
	
	public String textContent;
	
	public WebViewItemJavascript( String aPath )
	{
		super( aPath );
	}

	public String getHtmlContent()
	{
		return textContent;
	}
	
	public void setHtmlContent( String value )
	{
		textContent = value;
	}
	
	public String getType()
	{
		return TYPE;
	}

	public void store(OutputStream out) throws IOException
	{
		if ( textContent != null )
		{
			ByteArrayInputStream in = new ByteArrayInputStream( textContent.getBytes() );
			ByteArrayHelper.fillOutputStream( in, out, 1024 * 10 ); //10 ko
		}
	}

	public void load(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayHelper.fillOutputStream( in, out, 1024 * 10 ); //10 ko
		
		textContent = new String( out.toByteArray() );
	}
	
	public String getSizeInfo()
	{
		if ( textContent != null )
		{
			return SizeHelper.formatBytesSize( new BigDecimal( getSize() ) );
		}
		else
		{
			return "empty";
		}
	}

	/**
	 * Counts two bytes per char, so 10 chars give 20 whatever store actually writes.
	 */
	public long getSize()
	{
		if ( textContent == null )
		{
			return 0;
		}
		else
		{
			//on deux octets car encoding UNICODE utf-16
			return textContent.length() * 2; 
		}
	}

	public String getStringValue()
	{
		return getHtmlContent();
	}

	/**
	 * Requires textContent to be set; a null value makes getBytes throw NullPointerException.
	 */
	public byte[] getContentAsBytes()
	{
		return textContent.getBytes();
	}

}
