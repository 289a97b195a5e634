/*
 * Lets scripts build, inspect and save MIME attachments through a MimeAttachment script class
 * wrapping a MimeAttachment model. The constructor adopts a given model, starts an empty one, or
 * loads one from a readable file. The name, mimeType and content properties read and write that
 * model directly. write saves the attachment into a directory only after the default file access
 * rights allow writing there and the target name resolves inside it.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.io.FileHelper;
import ch.dunes.model.fileattachment.MimeAttachment;
import ch.dunes.model.fileattachment.MimeTypeHelper;
import ch.dunes.util.security.FileHandlerAccessRights;
import ch.dunes.util.security.FileHandlerAccessRightsFactory;

import java.io.File;
import java.io.IOException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class JSMimeAttachment extends JSObject
{
	private static final long serialVersionUID = 1L;

	public static final String JS_NAME = "MimeAttachment";

	// Constructor
	//
	public static JSMimeAttachment createInstance(Scriptable scope, Object modelObject) throws EvaluatorException
	{
		Context ctx;
		JSMimeAttachment myObject = null;

		// setModelObject binds the given model whatever the constructor set up from the same
		// argument.
		if (modelObject == null)
		{
			return null;
		}

		ctx = Context.getCurrentContext();

		try
		{
			Object[] args = { modelObject };

			myObject = (JSMimeAttachment) ctx.newObject(scope, JS_NAME, args);
			myObject.setModelObject(modelObject);
		}
		catch (Exception e)
		{
			throw new EvaluatorException("Cannot create " + JS_NAME + " object : " + e);
		}
		return myObject;
	}

	// Public
	//
	public String getClassName()
	{
		return JS_NAME;
	}

	public MimeAttachment getMimeAttachment()
	{
		return (MimeAttachment) getDatabaseObject();
	}

	// JSPropertyDeclaration
	//
	public String jsGet_name()
	{
		return getMimeAttachment().getName();
	}

	public void jsSet_name(String name)
	{
		getMimeAttachment().setName(name);
	}

	public String jsGet_mimeType()
	{
		return getMimeAttachment().getMimeType();
	}

	public void jsSet_mimeType(String mimeType)
	{
		getMimeAttachment().setMimeType(mimeType);
	}

	public String jsGet_content()
	{
		// Bytes are decoded with the platform default charset, the same one jsSet_content encodes
		// with, and missing content reads as the empty string.
		byte[] content = getMimeAttachment().getContent();

		if (content != null)
		{
			return new String(content);
		}
		return "";
	}

	public void jsSet_content(String content)
	{
		getMimeAttachment().setContent(content.getBytes());
	}

	// JSFunction
	//
	public void jsFunction_write(Object directory, Object filename) throws EvaluatorException
	{
		try
		{
			String realFileName = null;
			String realDirectory = null;

			// Arguments that are not Java strings are treated as absent.
			if (filename instanceof String)
			{
				realFileName = (String) filename;
			}
			if (directory instanceof String)
			{
				realDirectory = (String) directory;
			}

			File file = new File(realDirectory);
			// Rights are checked on the directory itself, before any file is touched.
			if (FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().hasRights(file, FileHandlerAccessRights.Rights.write) == false)
			{
				throw new EvaluatorException("Permission denied on directory '" + file.getAbsolutePath() + "' , write not allowed");
			}

			// Without an explicit file name, the attachment's own name is checked. Example:
			// directory /data/out with name ../conf/x canonicalizes to /data/conf/x, which is not
			// under /data/out/, so the write is refused. A null name skips this check.
			String targetName = (realFileName != null) ? realFileName : getMimeAttachment().getName();
			if (targetName != null && isInsideDirectory(file, new File(file, targetName)) == false)
			{
				throw new EvaluatorException("Permission denied on file '" + targetName + "' , write outside directory '" + file.getAbsolutePath() + "' not allowed");
			}

			getMimeAttachment().writeToFile(realDirectory, realFileName);
		}
		catch (IOException e)
		{
			// Both canonicalization and write failures land here, reported with whichever name was
			// used.
			String fName = (filename instanceof String) ? (String) filename : getMimeAttachment().getName();
			throw new EvaluatorException("Unable to write MimeAttachment '" + fName + "' to dir " + directory);
		}
	}

	/**
	 * Compares canonical paths, so .. segments are resolved first. The appended separator keeps a
	 * sibling such as /data/outbox from passing as inside /data/out, and it also makes the
	 * directory itself count as outside.
	 */
	private static boolean isInsideDirectory(File directory, File target) throws IOException
	{
		String base = directory.getCanonicalPath();
		if (base.endsWith(File.separator) == false)
		{
			base = base + File.separator;
		}
		return target.getCanonicalPath().startsWith(base);
	}

	// JSConstructor
	//
	public void jsConstructor(Object arg) throws EvaluatorException
	{
		if (arg == null || arg instanceof Undefined)
		{
			MimeAttachment result = new MimeAttachment();
			setModelObject(result);
		}
		else
		{
			// Every failure below, including the EvaluatorExceptions thrown here, is rethrown by
			// the catch with a Cannot create MimeAttachment prefix.
			try
			{
				String fileName = null;
				if (arg instanceof MimeAttachment)
				{
					setModelObject(arg);
					return;
				}
				else if (arg instanceof String)
				{
					fileName = (String) arg;
				}
				else if (arg instanceof JSFile)
				{
					fileName = ((JSFile) arg).jsGet_path();
				}
				else
				{
					throw new EvaluatorException("Constructor arg must be a string path or a File");
				}

				File file = new File(fileName);

				// A path that does not exist yields an unsaved attachment named with the full
				// given path and a MIME type guessed from its extension; nothing is read from
				// disk.
				if (file.exists() == false)
				{
					String ext = FileHelper.getExtension(fileName);
					String mimeType = MimeTypeHelper.getSharedHelper().getMimeTypeForFileExtension(ext);
					MimeAttachment result = new MimeAttachment();

					result.setName(fileName);
					result.setMimeType(mimeType);
					setModelObject(result);
					return;
				}

				// Only an existing path reaches the read-rights check, and a directory is rejected
				// after it, before loadFromFile reads the content.
				if (FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().hasRights(file, FileHandlerAccessRights.Rights.read) == false)
				{
					throw new EvaluatorException("Permission denied on file '" + file.getAbsolutePath() + "' , read not allowed");
				}

				if (file.isDirectory() == true)
				{
					throw new EvaluatorException(fileName + " is a directory");
				}

				MimeAttachment ma = MimeAttachment.loadFromFile(file);

				setModelObject(ma);
				return;
			}
			catch (Exception e)
			{
				throw new EvaluatorException("Cannot create MimeAttachment : " + e.getMessage());
			}

		}
	}

}
