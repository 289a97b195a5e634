/*
 * Holds a web archive as an opaque byte array with the case-sensitive type "War" and extension
 * war. load reads the whole stream into the array and store writes it back unchanged. Size is the
 * array length, and a null array reports 0 and "empty".
 */
package ch.dunes.model.webview;

import ch.dunes.io.ByteArrayHelper;
import ch.dunes.util.SizeHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;

public class WebViewItemWar extends WebViewItem 
{
	public static final String TYPE = "War";
	public static final String[] EXT = {"war"};
	
	public byte[] datas;
	
	public WebViewItemWar( String aPath )
	{
		super( aPath );
	}
	
	public byte[] getDatas()
	{
		return datas;
	}
	
	public void setDatas( byte[] d )
	{
		datas = d;
	}
	
	public String getType()
	{
		return TYPE;
	}

	public void store(OutputStream out) throws IOException
	{
		if ( datas != null )
		{
			out.write( datas );
		}
	}

	public void load(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayHelper.fillOutputStream( in, out, 1024 * 10 ); //10 ko
		
		datas = out.toByteArray();
	}
	
	public String getSizeInfo()
	{
		if ( datas != null )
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
		if ( datas == null )
		{
			return 0;
		}
		else
		{
			return datas.length;
		}
	}
	
	/**
	 * Returns the field itself, so changes to the array change the item; it is null when nothing
	 * has been loaded.
	 */
	public byte[] getContentAsBytes() {
		return datas;
	}
}
