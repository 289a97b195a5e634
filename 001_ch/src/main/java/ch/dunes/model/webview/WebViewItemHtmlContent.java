/*
 * Holds an HTML page as a String for type text/html and extensions html and htm. load decodes the
 * whole stream with the platform default charset, and store encodes it back with the same charset.
 * store writes nothing when the content is null.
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

public class WebViewItemHtmlContent extends WebViewItem implements IWebViewItemStringContent
{
	public static final String TYPE = "text/html";
	public static final String[] EXT = {"html", "htm"};
	
	public String htmlContent;
	
	public WebViewItemHtmlContent( String aPath )
	{
		super( aPath );
	}

	public String getHtmlContent()
	{
		return htmlContent;
	}
	
	public void setHtmlContent( String value )
	{
		htmlContent = value;
	}
	
	public String getType()
	{
		return TYPE;
	}

	public void store(OutputStream out) throws IOException
	{
		if ( htmlContent != null )
		{
			ByteArrayInputStream in = new ByteArrayInputStream( htmlContent.getBytes() );
			ByteArrayHelper.fillOutputStream( in, out, 1024 * 10 ); //10 ko
		}
	}

	public void load(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayHelper.fillOutputStream( in, out, 1024 * 10 ); //10 ko
		
		htmlContent = new String( out.toByteArray() );
	}
	
	public String getSizeInfo()
	{
		if ( htmlContent != null )
		{
			return SizeHelper.formatBytesSize( new BigDecimal( getSize() ) );
		}
		else
		{
			return "empty";
		}
	}

	/**
	 * Reports two bytes per char rather than the encoded length: 100 chars give 200 even if store
	 * writes 100 bytes.
	 */
	public long getSize()
	{
		if ( htmlContent == null )
		{
			return 0;
		}
		else
		{
			//on deux octets car encoding UNICODE utf-16
			return htmlContent.length() * 2; 
		}
	}

	public String getStringValue()
	{
		return getHtmlContent();
	}

	public byte[] getContentAsBytes()
	{
		// Content must be set here: with htmlContent null, getBytes throws NullPointerException,
		// while getStringValue just returns null.
		return htmlContent.getBytes();
	}

	
}
