/*
 * Base for element exporters and importers. writeObject checks the target file, asks the subclass
 * for the element's bytes through doWriteObjectContent, then writes them out. Subclasses that do
 * not override that method cannot be written.
 */
package com.vmware.o11n.model.loader.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseElementImpExp<T>
	implements IElementExporter<T>, IElementImporter<T>
{
	
	protected static final Logger log = LoggerFactory.getLogger(BaseElementImpExp.class);

	public void writeObject(T element, File file, boolean allowOverwrite) throws IOException
	{
		FileNameHelper.ensureFileWritable(file, allowOverwrite);

		final byte[] objectContent = doWriteObjectContent(element);

		final FileOutputStream fos = new FileOutputStream(file);
		try
		{
			fos.write(objectContent);
			fos.close();
		}
		finally
		{
			// Closing again in finally releases the stream when write throws. A failure here is
			// logged rather than thrown.
			try
			{
				fos.close();
			}
			catch (IOException e)
			{
				log.error("Failed to close file stream: "+ file.getAbsolutePath(), e);
			}
		}
	}

	protected byte[] doWriteObjectContent(T element) throws IOException
	{
		throw new UnsupportedOperationException("Element doesn't support writing to file");
	}
	
}
