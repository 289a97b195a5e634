/*
 * Exposes a file path to scripts and manages one RandomAccessFile over it. The path is set through
 * initialize or the path property. open checks the path and creates the handle in read or
 * read-write mode, and jsFunction_close releases it. While a handle is held (raf not null), the
 * path cannot be changed.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.log.IgnoredException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.mozilla.javascript.EvaluatorException;

public class JSFileHandler extends JSObject {
    private static final long serialVersionUID = 1L;

    protected static final int MODE_READ = 0;
    protected static final int MODE_WRITE = 1;
    /**
     * Non-null only between a successful open and the next close; null means no file is open.
     */
    protected RandomAccessFile raf;
    protected String filePath;

    protected void initialize(String file) {
        filePath = file;
    }


    public String jsGet_path() {
        return filePath;
    }

    public void jsSet_path(String val) throws EvaluatorException {
        if (raf != null) {
            throw new EvaluatorException("File Not Closed");
        }
        filePath = val;
    }

    /**
     * Any mode other than MODE_WRITE opens with "r", so for example open(5) behaves like
     * open(MODE_READ).
     */
    public void open(int mode) throws EvaluatorException {
        String sMode = "r";
        if (mode == MODE_WRITE) {
            sMode = "rw";
        }
        if (filePath == null) {
            throw new EvaluatorException("File Not Set ");
        }
        // Write mode allows a missing file, and the following isFile check applies only to a path
        // that exists.
        if (!(new File(filePath)).exists() && (mode != MODE_WRITE)) {
            throw new EvaluatorException("File Not Found : " + filePath);
        }
        if ((new File(filePath)).exists() && !(new File(filePath)).isFile()) {
            throw new EvaluatorException("File Not a file");
        }

        try {
            raf = new RandomAccessFile(filePath, sMode);
        } catch (FileNotFoundException ex) {
            throw new EvaluatorException("Cannot open file : " + filePath);
        }
    }

    public void jsFunction_close() throws EvaluatorException {
        if (filePath == null) {
            throw new EvaluatorException("File Not Set ");
        }
        if (raf == null) {
            throw new EvaluatorException("File Not Open : " + filePath);
        }
        try {
            raf.close();
        } catch (IOException ex) {
            IgnoredException.ignore("Chained exception", ex);
            throw new EvaluatorException("Cannot close");
        } finally {
            // Cleared even when close fails, so the handler counts as closed and the path can be
            // reassigned.
            raf = null;
        }
    }

    public Object[] jsGet_availablePerformances() {
        return null;
    }


    public String jsGet_id() {
        if (filePath != null) {
            // A relative path resolves against the working directory, so "data.txt" run from /work
            // gives the id file:/work/data.txt.
            return "file:" + (new File(filePath)).getAbsolutePath();
        }
        return super.jsGet_id();
    }

    public String getClassName() {
        return "FileHandler";
    }

    public boolean jsGet_exists() {
        return (new File(filePath)).exists();
    }

}
