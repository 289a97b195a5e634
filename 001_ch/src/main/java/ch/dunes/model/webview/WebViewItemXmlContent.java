/*
 * Holds XML-like text as a String with type text/xml and extensions xml, xsl, jwc and page. load
 * decodes the stream with the platform default charset and store encodes it back the same way. The
 * getHtmlContent pair give access to xmlContent, which getStringValue also returns.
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

public class WebViewItemXmlContent extends WebViewItem implements IWebViewItemStringContent
{
	public static final String TYPE = "text/xml";
	public static final String[] EXT = {"xml", "xsl", "jwc", "page"};
	
	public String xmlContent;
	
	public WebViewItemXmlContent( String aPath )
	{
		super( aPath );
	}

	public String getHtmlContent()
	{
		return xmlContent;
	}
	
	public void setHtmlContent( String value )
	{
		xmlContent = value;
	}
	
	public String getType()
	{
		return TYPE;
	}

	public void store(OutputStream out) throws IOException
	{
		if ( xmlContent != null )
		{
			ByteArrayInputStream in = new ByteArrayInputStream( xmlContent.getBytes() );
			ByteArrayHelper.fillOutputStream( in, out, 1024 * 10 ); //10 ko
		}
	}

	public void load(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayHelper.fillOutputStream( in, out, 1024 * 10 ); //10 ko
		
		// Replaces any previous content entirely.
		xmlContent = new String( out.toByteArray() );
	}
	
	public String getSizeInfo()
	{
		if ( xmlContent != null )
		{
			return SizeHelper.formatBytesSize( new BigDecimal( getSize() ) );
		}
		else
		{
			return "empty";
		}
	}

	/**
	 * Reports twice the char count, e.g. 40 chars give 80, not the length store writes.
	 */
	public long getSize()
	{
		if ( xmlContent == null )
		{
			return 0;
		}
		else
		{
			//on deux octets car encoding UNICODE utf-16
			return xmlContent.length() * 2; 
		}
	}

	public String getStringValue()
	{
		return getHtmlContent();
	}

	/**
	 * Precondition: xmlContent must be set, otherwise getBytes throws NullPointerException.
	 */
	public byte[] getContentAsBytes()
	{
		return xmlContent.getBytes();
	}

}
