/*
 * Holds plain text as a String with type text/plain and extensions txt and js. The factory scans
 * this class before WebViewItemJavascript, so a .js file name produces this type. load decodes the
 * stream with the platform default charset and store encodes it back. The getHtmlContent pair read
 * and write textContent.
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

public class WebViewItemTextContent extends WebViewItem implements IWebViewItemStringContent
{
	public static final String TYPE = "text/plain";
	public static final String[] EXT = {"txt", "js"};
	
	public String textContent;
	
	public WebViewItemTextContent( String aPath )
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
	 * Size is twice the char count, e.g. 50 chars give 100, independent of the encoded byte
	 * length.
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
	 * textContent must not be null here, or getBytes throws NullPointerException.
	 */
	public byte[] getContentAsBytes()
	{
		return textContent.getBytes();
	}

}
