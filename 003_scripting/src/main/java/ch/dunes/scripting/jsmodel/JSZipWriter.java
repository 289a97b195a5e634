package ch.dunes.scripting.jsmodel;

import ch.dunes.util.security.FileHandlerAccessRights;
import ch.dunes.util.security.FileHandlerAccessRightsFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * This Class is a ZipWriter helper.
 * Can be used to create zip (no dir) with contents.
 * 
 */
public class JSZipWriter extends JSObject {

    /**
     * filename is set by the JS constructor; writeZip uses it as given.
     */
    private static final long serialVersionUID = 1L;
    public String filename;

    /**
     * One pending entry; content and encoding are only converted to text when the zip is written.
     */
    class ContentItem {

        public Object entryName = null;
        public Object content = null;
        public Object encoding = null;

        public ContentItem(Object entryName, Object content, Object encoding) {
            this.entryName = entryName;
            this.content = content;
            this.encoding = encoding;
        }
    }
    /**
     * Entries are kept in insertion order and written in that order; a duplicate entry name makes
     * putNextEntry throw a ZipException at write time.
     */
    Vector<ContentItem> contentItems = new Vector<ContentItem>();

    /**
     * Constructor of the wrapper - use this method to create the javascript object
     *
     * @param scope the current scope
     * @param fReader not used
     */
    public static JSZipWriter createInstance(Scriptable scope, Object fReader) throws EvaluatorException {
        Context ctx = Context.getCurrentContext();
        JSZipWriter myObject = null;
        try {
            myObject = (JSZipWriter) ctx.newObject(scope, "ZipWriter", null);
        } catch (Exception e) {
            throw new EvaluatorException("Cannot create ZipWriter object : " + e);
        }
        return myObject;
    }

    /**
     * Constructor using the passed file path
     *
     * @param file one parameter filepath
     */
    public void jsConstructor(String file) {
        initialize(file);
    }

    /**
     * Initialize the ZipWriter with the passed File-Path
     * @param filename File-Path as string
     */
    public void initialize(String filename) {
        this.filename = filename;
    }

    /**
     * Method add a content to Zip
     * @param entryName: the name of the entry
     * @param content: the content
     * @param encoding: the encoding of the content
     */
    public void jsFunction_addContent(Object entryName, Object content, Object encoding) throws EvaluatorException {
        // Only Java null is rejected here; an Undefined value passes and is later written as its
        // string form.
        if (content == null) {
            throw new EvaluatorException("'content' cannot be undefined");
        }
        if (entryName == null) {
            throw new EvaluatorException("'entryName' cannot be undefined");
        }

        contentItems.add(new ContentItem(entryName, content, encoding));
    }

    /**
     * This method writes all contents to the specified zip
     */
    public void jsFunction_writeZip() {
        // The whole archive is built from the buffered items in one pass; the list is not cleared
        // afterwards, so calling again rewrites the same entries.
        try {

            File file = new File(filename);
            // The permission is checked before the file is created or opened, so a denied path is
            // left untouched.
            if (!FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().hasRights(file, FileHandlerAccessRights.Rights.write)) {
                throw new EvaluatorException("Permission denied on file '" + file.getAbsolutePath() + "' , write not allowed");
            }

            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream fos = new FileOutputStream(filename);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
            try {
            for (ContentItem c : contentItems) {
                ZipEntry entry = new ZipEntry(c.entryName.toString());
                try {

                    zos.putNextEntry(entry);

                    byte[] data = null;

                    // A null, undefined or empty encoding falls back to the platform default
                    // charset.
                    if (c.encoding != null && !(c.encoding instanceof Undefined) && c.encoding.toString().length() != 0) {
                        data = (c.content.toString()).getBytes(c.encoding.toString());
                    } else {
                        data = (c.content.toString()).getBytes();
                    }

                    zos.write(data);

                } catch (UnsupportedEncodingException e) {
                    log.warn("Encoding not supported '" + c.encoding.toString() + "' for ZipWriter", e);
                    throw new EvaluatorException("Encoding not valid");
                } finally {
                    // Each entry is closed even when encoding fails; the stream itself is
                    // closed afterwards as well.
                    zos.closeEntry();
                }
            }
            } finally {
                zos.close();
            }

        } catch (FileNotFoundException e) {
            log.warn("Could not create file '" + filename + "' for ZipWriter", e);
            throw new EvaluatorException("Filename not valid");
        } catch (IOException e) {
            log.warn("Unknown exception: '" + e.getLocalizedMessage() + "'", e);
            throw new EvaluatorException("Unknown exception: '" + e.getLocalizedMessage() + "'");
        }
    }

    /**
     * Add MimeAttachment function
     * @param mimeAttachment: The attached mime
     */
    public void jsFunction_addMimeAttachment(Object mimeAttachment) throws EvaluatorException {
        // Throws ClassCastException if the argument is not a JSMimeAttachment; the platform
        // default encoding is used.
        JSMimeAttachment mime = (JSMimeAttachment) mimeAttachment;
        jsFunction_addContent(mime.jsGet_name(), mime.jsGet_content(), null);
    }
    
    /**
     * Method to clean all current contents
     */
    public void jsFunction_clean() throws EvaluatorException {
        contentItems.clear();
    }
    
    @Override
    public String getClassName() {
        return "ZipWriter";
    }
}
