/*
 * Read-only script counterpart of the file handler. A script builds a FileReader with a path and
 * calls open, which checks read rights and opens the file in MODE_READ. It then reads line by line
 * or all at once, and finally closes. Both read methods need open to have succeeded first, and
 * both continue from the shared raf position.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.log.IgnoredException;
import ch.dunes.util.security.FileHandlerAccessRights;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSFileReader extends JSFileHandler   {

    private static final long serialVersionUID = 1L;

    /**
     * Builds a reader through the scope's FileReader constructor with no arguments; any failure
     * becomes EvaluatorException.
     */
    public static JSFileReader createInstance(Scriptable scope, Object fReader)
            throws EvaluatorException {
        Context ctx =Context.getCurrentContext();
        JSFileReader myObject = null;

        try {
            myObject = (JSFileReader)ctx.newObject(scope, "FileReader", null);
        } catch (Exception e) {
            throw new EvaluatorException("Cannot create FileReader object : " + e);
        }
        return myObject;
    }


    public JSFileReader() {
    }

    public void jsConstructor(String file) {
        initialize(file);
    }

    public String getClassName() {
        return "FileReader";
    }



    /**
     * The read-rights check runs before open, so a denied file is never opened.
     */
    public void jsFunction_open() throws EvaluatorException {
        File f = new File(filePath);
        if (!ch.dunes.util.security.FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().
            hasRights(f, FileHandlerAccessRights.Rights.read)) {
            throw new EvaluatorException("Permission denied on file '" + f.getAbsolutePath() +
                "' , read not allowed");
        }
        open(MODE_READ);
    }

    public String jsFunction_readLine() throws EvaluatorException {

        if (filePath == null) {
            throw new EvaluatorException("File Not Set ");
        }
        if (raf == null) {
            throw new EvaluatorException("File Not Open : " + filePath);
        }
        String ret = null;
        try {
            // Returns null at end of file. RandomAccessFile.readLine turns each byte into one
            // char, so multi-byte text such as UTF-8 is not decoded.
            ret = raf.readLine();
        } catch (IOException ex) {
            IgnoredException.ignore("Chained exception", ex);
            throw new EvaluatorException("Read Error");
        }
        return ret;
    }

    /**
     * ReadAll function.
     * returns all the content of the current file.
     * @return java.lang.String
     * @throws EvaluatorException if the file is not set, not open or cannot be read
     */
    public String jsFunction_readAll() throws EvaluatorException {

        if (filePath == null) {
            throw new EvaluatorException("File Not Set ");
        }
        if (raf == null) {
            throw new EvaluatorException("File Not Open : " + filePath);
        }
        String ret = null;
        try {
            int c;
            StringWriter writer = new StringWriter();
            // Reads byte by byte from the current position, each byte becoming one char, so after
            // one readLine call only the remaining lines come back. An empty file, or one already
            // read to the end, gives "" rather than null.
            while ((c = raf.read()) !=  -1) {
                writer.write(c);
            }
            ret = writer.getBuffer().toString();
        } catch (IOException ex) {
            throw new EvaluatorException("Read Error");
        }
        return ret;
    }


    public boolean jsGet_exists() {
        return super.jsGet_exists();
    }

    public void jsFunction_close() throws EvaluatorException {
        super.jsFunction_close();
    }
}
