/*
 * Moves attachment content between local files and an attachment factory, keeping the bytes
 * separate from the attachment record. uploadFile reads a regular file fully into memory and sets
 * the mime type from its extension and, if unset, the name from the file. It inserts the
 * attachment when it has no id yet, then stores the bytes under that id. downloadFile writes an
 * attachment's content to a file, rejecting names that resolve outside the given directory.
 * duplicateFileAttachment inserts a new record with copied metadata, then copies the stored bytes
 * to it.
 */
package ch.dunes.model.fileattachment;

import ch.dunes.io.ByteArrayHelper;
import ch.dunes.io.FileHelper;
import ch.dunes.util.DunesServerException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileAttachmentHelper
{
	private FileAttachmentHelper()
	{

	}

	public static void uploadFile(File file, FileAttachment fileAttachement, 
			IFileAttachmentFactory factory) throws IOException,DunesServerException
	{
		if (file.exists() && file.isFile())
		{
			if (fileAttachement == null)
			{
				throw new IOException("FileAttachment cannot be null");
			}

			// Mimetype
			String ext = FileHelper.getExtension(file);
			String mimeType = MimeTypeHelper.getSharedHelper().getMimeTypeForFileExtension(ext);
			// A mime type set earlier must match the one derived from the extension, ignoring
			// case; otherwise the upload stops before anything is read or stored.
			if (fileAttachement.getMimeType()!=null && !fileAttachement.getMimeType().equalsIgnoreCase(mimeType))
			{
				throw new IOException("Incompatible Mime Type, FileAttachment has "
						+"already defined its mime type");
			}

			fileAttachement.setMimeType(mimeType);

			// Name
			if (fileAttachement.getName()==null)
			{
				fileAttachement.setName(FileHelper.getFileName(file.getAbsolutePath()));
			}

			// Reading file
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(file);

				// The file length only sets the buffer's initial capacity; the copy itself reads
				// in chunks of 1024*10 = 10240 bytes.
				int size = (int) file.length();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream(size);
				ByteArrayHelper.fillOutputStream(fis,bytes,1024*10);

				byte[] rawData = bytes.toByteArray();

				// A null factory argument falls back to the attachment's own factory.
				if (factory==null)
				{
					factory = (IFileAttachmentFactory) fileAttachement.getFactory(); // FIXME, no use of principal
				}
				// Insert if no id, it means it is the first upload
				if (fileAttachement.getId()==null)
				{
					// The reference is replaced by the inserted attachment so that the id assigned
					// on insert is the one used to store the content.
					fileAttachement = factory.insertFileAttachment(fileAttachement);
				}

				factory.putFileAttachmentContent(fileAttachement.getId(),rawData);
			}
			finally
			{
				// Closing in finally releases the input stream even when insert or put throws.
				if (fis!=null)	fis.close();
			}
		}
		else
		{
			throw new IOException("File doesn't exist or it is a Directory.");
		}
	}

	public static File downloadFile(String directory, String filename, FileAttachment fileAttachement)
		throws IOException
	{
		if (filename==null)
		{
			filename = fileAttachement.getName();
		}
		String fullPath = FileHelper.appendToPath(directory, filename);

		// This check runs before any directory is created or byte written, so a name such as
		// "../x" never reaches the disk outside the directory.
		if (!isInsideDirectory(directory, fullPath))
		{
			throw new IOException("Invalid file name: " + filename);
		}

		String dir = FileHelper.getDirectory(fullPath);

		if (!new File(dir).exists())
		{
			FileHelper.createDirectoryStructure(dir);
		}

		FileOutputStream output = new FileOutputStream(fullPath);

		byte[] content = fileAttachement.getContent();

		output.write(content);
		output.flush();
		output.close();

		return new File(fullPath);
	}

	private static boolean isInsideDirectory(String directory, String fullPath) throws IOException
	{
		// Canonical paths resolve ".." and links, and a null directory means the working
		// directory. The trailing separator keeps a sibling such as "/data/out2" from matching the
		// base "/data/out".
		String base = new File(directory == null ? "" : directory).getCanonicalPath();
		if (!base.endsWith(File.separator))
		{
			base = base + File.separator;
		}
		return new File(fullPath).getCanonicalPath().startsWith(base);
	}

	public static FileAttachment duplicateFileAttachment(FileAttachment source, String targetId,
			IFileAttachmentFactory factory) throws IOException,DunesServerException
	{
		if (factory==null)
		{
			factory = (IFileAttachmentFactory) source.getFactory(); // FIXME, no use of principal
		}

		String name = source.getName();
		
		// With no target, the copy stays with the same owner and "report.pdf" becomes "Copy of
		// report.pdf"; with a target id, the name is kept.
		if (targetId==null)
		{
			targetId = source.getOwnerId();
			name = "Copy of " + name;
		}
		
		
		FileAttachment other = new FileAttachment(null);
		other.setMimeType(source.getMimeType());
		other.setName(name);
		other.setOwnerId(targetId);
		// The content is copied only after the insert, because it is stored under the id the
		// insert returns.
		other = factory.insertFileAttachment(other);

		byte[] datas = factory.getFileAttachmentContent(source.getId());
		factory.putFileAttachmentContent(other.getId(), datas);
		
		return other;
	}
}
