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

/**
 * Implementation of the WebViewItem for Binary item.
 * If possible the extension of the path will be used to identify 
 * how the content is handled.
 * 
 * 
 */
public class WebViewItemBinary extends WebViewItem {

	public final static String TYPE = "Binary";
	/**
	 * "*" makes this the fallback type for any extension.
	 */
	public final static String[] EXT = { "*" };
	public byte[] datas;

	public WebViewItemBinary(String aPath) {
		super(aPath);
	}

	/**
	 * @return Returns the datas.
	 */
	public byte[] getDatas() {
		return datas;
	}

	/**
	 * @param d The datas to set.
	 */
	public void setDatas(byte[] d) {
		this.datas = d;
	}
	
	private byte[] createDatas(Image img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The path extension is handed to ImageIO as the format name, e.g. "logo.png" gives "png".
		String format = FileHelper.getExtension(getPath());
		RenderedImage toWrite = null;
		if(img instanceof RenderedImage) {
			toWrite = (RenderedImage) img;
		} else if(img instanceof ToolkitImage) {
			toWrite = ((ToolkitImage)img).getBufferedImage();
		}
		// Images that are neither RenderedImage nor ToolkitImage produce an empty array.
		if(toWrite != null) {
			ImageIO.write(toWrite, format, out);
		}
		return out.toByteArray();
	}

	private Image createImage(byte[] imageBytes) {
		if(imageBytes != null) {
			return Toolkit.getDefaultToolkit().createImage(imageBytes);
		}
		return new BufferedImage(0, 0, BufferedImage.TYPE_3BYTE_BGR);
	}

	/**{@inheritDoc}
	 */
	public String getType() {
		return TYPE;
	}

	/**
	 * {@inheritDoc}
	 */
	public void store(OutputStream out) throws IOException {
		if(datas != null) {
			out.write(datas);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void load(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies in 10 KB chunks; the stream is not closed here.
		ByteArrayHelper.fillOutputStream(in, out, 10*1024);
		datas = out.toByteArray();
	}

	/**
	 * Returns the size of the data if datas is not null, "empty" otherwise.
	 */
	public String getSizeInfo() {
		if(datas != null) {
			return SizeHelper.formatBytesSize(new BigDecimal(getSize()));
		}
		return "empty";
	}

	/**
	 * @return the size of the content.
	 */
	public long getSize() {
		if(datas == null) {
			// Null data counts as size 0, and getSizeInfo reports it as "empty".
			return 0;
		}
		return datas.length;
	}

	/**{@inheritDoc}
	 */
	public byte[] getContentAsBytes() {
		return datas;
	}

}
