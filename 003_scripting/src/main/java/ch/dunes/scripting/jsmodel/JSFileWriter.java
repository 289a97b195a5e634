package ch.dunes.scripting.jsmodel;

import ch.dunes.log.IgnoredException;
import ch.dunes.util.security.FileHandlerAccessRights;
import ch.dunes.util.security.FileHandlerAccessRightsFactory;

import java.io.File;
import java.io.IOException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * Script wrapper for writing files.
 * Access to files is possible only if write rights are granted by the file handler access rights.
 */
public class JSFileWriter extends JSFileHandler {
	private static final long serialVersionUID = 1L;

	/** Unix line end type */
	public static final int RET_UNIX = 0;
	/** Windows line end type */
	public static final int RET_WINDOWS = 1;
	/** Mac line end type */
	public static final int RET_MAC = 2;
	private static String RET_UNIX_VAL = "\n";
	private static String RET_WINDOWS_VAL = "\r\n";
	private static String RET_MAC_VAL = "\r";

	
	private String m_ret = RET_UNIX_VAL;
	
	/**
	 * Scripts reach this through the "FileWriter" class name; the second argument is not used and
	 * the new writer has no path until jsConstructor runs.
	 */
	public static JSFileWriter createInstance(Scriptable scope, Object fReader) throws EvaluatorException {
		Context ctx = Context.getCurrentContext();
		JSFileWriter myObject = null;
		try {
			myObject = (JSFileWriter) ctx.newObject(scope, "FileWriter", null);
		} catch (Exception e) {
			throw new EvaluatorException("Cannot create FileWriter object : " + e);
		}
		return myObject;
	}
	
	/** 
	 * Constructor with a file path.
	 * @param file the file path
	 */
	public void jsConstructor(String file) {
		initialize(file);
	}

	/** 
	 * Opens the file for writing, appending to existing content. Access to files is possible only if write rights are granted.
	 */
	public void jsFunction_open() throws EvaluatorException {
		boolean seek = false;
		// The write-rights check runs before any file is created, so a denied path is never
		// touched on disk.
		File f = new File(filePath);
		if (!FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().hasRights(f, FileHandlerAccessRights.Rights.write)) {			
			throw new EvaluatorException("Permission denied on file '"  + f.getAbsolutePath() + "' , write not allowed");
		}
		// A new file starts empty, so only an existing file needs the pointer moved to its end.
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				throw new EvaluatorException("Cannot create file, reason : " + e.getMessage());
			}
		} else {
			seek = true;
		}
		// Opening in "rws" mode does not truncate, so without the seek below writes would
		// overwrite existing content from offset 0.
		open(1);
		if (seek) { // append
			try {
				raf.seek(raf.length());
			} catch (IOException e) {
				IgnoredException.ignore("Chained exception", e);
				throw new EvaluatorException("Cannot append");
			}
		}
	}

	/** 
	 * Cleans the file but does not delete it. The file must be open.
	 */
	public void jsFunction_clean() throws EvaluatorException {
		if (filePath == null) {
			throw new EvaluatorException("File Not Set ");
		}
		if (raf == null) {
			throw new EvaluatorException("File Not Open : " + filePath);
		}
		try {
			// Truncating alone leaves the file pointer past the new end; the seek back to 0 keeps
			// later writes from leaving a gap.
			raf.setLength(0);
			raf.seek(0);
		} catch (IOException e) {
			IgnoredException.ignore("Chained exception", e);
			throw new EvaluatorException("Unable to clean");
		}
	}

	/**
	 * Gets the current line end type.
	 * 
	 * @see #RET_UNIX
	 * @see #RET_WINDOWS
	 * @see #RET_MAC
	 * @return the current line end type
	 */
	public int jsGet_lineEndType() {
		// Returns -1 only if m_ret holds none of the three sequences, which the setter never
		// produces.
		int i = -1;
		if (m_ret.equals(RET_UNIX_VAL)) {
			i = RET_UNIX;
		} else if (m_ret.equals(RET_WINDOWS_VAL)) {
			i = RET_WINDOWS;
		} else if (m_ret.equals(RET_MAC_VAL)) {
			i = RET_MAC;
		}
		return i;
	}

	/**
	 * Sets the current line end type.
	 * 
	 * @param type
	 * @see #RET_UNIX
	 * @see #RET_WINDOWS
	 * @see #RET_MAC
	 */
	public void jsSet_lineEndType(int type) {
		// Any unknown type, for example 7 or -1, falls back to Unix "\n" instead of failing.
		switch (type) {
		case RET_WINDOWS:
			m_ret = RET_WINDOWS_VAL;
			break;
		case RET_MAC:
			m_ret = RET_MAC_VAL;
			break;
		case RET_UNIX:
		default:
			m_ret = RET_UNIX_VAL;
			break;
		}
	}

	/**
	 * Write a line in the file with line separator
	 * @param value the string which should be appended.
	 * @throws EvaluatorException
	 */
	public void jsFunction_writeLine(String value) throws EvaluatorException {
		if (filePath == null) {
			throw new EvaluatorException("File Not Set ");
		}
		if (raf == null) {
			throw new EvaluatorException("File Not Open : " + filePath);
		}
		String ret = null;
		try {
			// writeBytes keeps only the low byte of each char, so text outside Latin-1 is not
			// written as entered.
			raf.writeBytes(value);
			raf.writeBytes(m_ret);
		} catch (IOException e) {
			throw new EvaluatorException("Write Error");
		}
	}

	/**
	 * Write String in the file.
	 * @param value the string which should be appended.
	 * @throws EvaluatorException
	 */
	public void jsFunction_write(String value) throws EvaluatorException {
		if (filePath == null) {
			throw new EvaluatorException("File Not Set ");
		}
		if (raf == null) {
			throw new EvaluatorException("File Not Open : " + filePath);
		}
		String ret = null;
		try {
			raf.writeBytes(value);
		} catch (IOException e) {
			throw new EvaluatorException("Write Error");
		}
	}
	
	/**
	 * Always "rws".
	 * @see ch.dunes.scripting.jsmodel.JSFileHandler#getFileMode()
	 */
	protected String getFileMode() {
		// "rws" makes every write synchronous with the storage device, so each write call waits
		// for the disk.
		return "rws";
	}
	
	/** 
	 * Class name: "FileWriter".
	 * @return the class name
	 */
	public String getClassName() {
		return "FileWriter";
	}

    public void jsFunction_close()
            throws EvaluatorException
    {
    	super.jsFunction_close();
    }

	/**
	 * Checks if a file exists.
	 * @return true if file exists otherwise false 
	 */
    public boolean jsGet_exists() {
        return super.jsGet_exists();
    }
	
}
