/*
 * Holds a stylesheet as raw bytes under type text/css and extension css, the two static values
 * WebViewItemFactory reads by reflection to choose this class. load copies the whole stream into
 * the array and store writes it back unchanged, so the bytes survive a round trip exactly. A null
 * array means no content and reports size 0 and "empty".
 */
package ch.dunes.model.webview;

import ch.dunes.io.ByteArrayHelper;
import ch.dunes.util.SizeHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;

public class WebViewItemCss extends WebViewItem implements IWebViewItemStringContent
{
	public static final String TYPE = "text/css";
	public static final String[] EXT = {"css"};
	
	public byte[] css;
	
	public WebViewItemCss( String aPath )
	{
		super( aPath );
	}

	public byte[] getCss()
	{
		return css;
	}
	
	public void setCss( byte[] value )
	{
		this.css = value;
	}
	
	public String getType()
	{
		return TYPE;
	}

	public void store(OutputStream out) throws IOException
	{
		if ( css != null )
		{
			out.write( css );
		}
	}

	public void load(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayHelper.fillOutputStream( in, out, 1024 );
		
		css = out.toByteArray();
	}
	
	public String getSizeInfo()
	{
		if ( css != null )
		{
			return SizeHelper.formatBytesSize( new BigDecimal( getSize() ) );
		}
		else
		{
			return "empty";
		}
	}

	public long getSize()
	{
		if ( css == null )
		{
			return 0;
		}
		else
		{
			return css.length;
		}
	}

	public String getStringValue()
	{
		if ( css != null )
		{
			// Decodes with the platform default charset; a null array gives null instead.
			return new String( css );
		}
		else
		{
			return null;
		}
	}

	public byte[] getContentAsBytes()
	{
		// Returns the field itself, not a copy, so changes to the array change the item.
		return css;
	}
}
