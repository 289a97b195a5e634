/*
 * Holds an image resource as its encoded bytes, which store, load, the size methods and byte
 * access all work on, plus a transient decoded Image built lazily from those bytes. setImage goes
 * the other way, re-encoding a supplied Image in the format named by the item's path extension.
 * The factory finds this class through its TYPE and EXT constants.
 */
package ch.dunes.model.webview;

import ch.dunes.io.ByteArrayHelper;
import ch.dunes.io.FileHelper;
import ch.dunes.util.SizeHelper;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;

import javax.imageio.ImageIO;

import sun.awt.image.ToolkitImage;

public class WebViewItemImage extends WebViewItem
{
	public static final String TYPE = "image";
	public static final String[] EXT = {"gif", "jpg", "png"};
	
	public byte[] imageData;
	/**
	 * Transient, so it is not serialized; after deserialization getImage recreates it from
	 * imageData.
	 */
	public transient Image cachedImage;	
	
	public WebViewItemImage( String aPath )
	{
		super( aPath );
	}

	public Image getImage()
	{
		// With no data, a 1x1 black placeholder is created and cached, so later calls keep
		// returning it until load or setImage replaces the cache.
		if ( cachedImage == null )
		{
			//on utilise les images depuis les donnees .. ce code sera execute uniquement une fois
			cachedImage = this.createImage( imageData );
		}	
				
		return cachedImage;	
	}

	
	public void setImage( Image value )
	{
		cachedImage = value;
		
		try
		{
			imageData = createDatas( cachedImage );
		}
		catch (IOException e)
		{
			// An encoding failure leaves no data, so store writes nothing and getSizeInfo reports
			// "empty", while getImage still returns the supplied image.
			imageData = null;
		}
	}
	
	private byte[] createDatas( Image img ) throws IOException
	{
		String format = FileHelper.getExtension( getPath() );
		
		RenderedImage toWrite = null;
		
		if ( img instanceof RenderedImage )
		{
			toWrite = (RenderedImage) img;
		}
		else if ( img instanceof ToolkitImage )
		{
			toWrite = ((ToolkitImage)img).getBufferedImage();
		}
		
		// If the image is of neither supported kind, or ImageIO has no writer for the format, the
		// result is an empty array rather than null.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if(toWrite != null)
			ImageIO.write( toWrite, format, out );
		
		return out.toByteArray();
	}
		
	private Image createImage( byte[] imageBytes )
	{
		if (imageBytes != null)
			return Toolkit.getDefaultToolkit().createImage( imageBytes );
		return new BufferedImage(1, 1, BufferedImage.TYPE_3BYTE_BGR);
	}
			
	public String getType()
	{
		return TYPE;
	}
	
	public void store(OutputStream out) throws IOException
	{
		if(imageData != null)
			out.write( imageData );
	}
	
	/**
	 * Replaces imageData and clears a previously cached Image, so getImage rebuilds it from the
	 * new content.
	 */
	public void load(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayHelper.fillOutputStream( in, out, 1024 * 10 ); //10 ko
		
		imageData = out.toByteArray();
		cachedImage = null;
	}

	/**
	 * An empty but non-null array is formatted as a zero size, not "empty".
	 */
	public String getSizeInfo()
	{
		if ( imageData != null )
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
		if ( imageData == null )
		{
			return 0;
		}
		else
		{
			return imageData.length;
		}
	}

	public byte[] getContentAsBytes()
	{
		// Returns the field itself, so changes to the array alter the stored image bytes.
		return imageData;
	}
	
	
	
}
