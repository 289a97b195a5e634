package ch.dunes.scripting.jsmodel;

import java.io.File;
import java.io.IOException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * Script wrapper for writing log files in the server log directory.
 */
public class JSLogFileWriter extends JSFileHandler {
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
	 * Scripts reach this through the "LogFileWriter" class name; the second argument is not used.
	 */
	public static JSLogFileWriter createInstance(Scriptable scope, Object fReader) throws EvaluatorException {
		Context ctx = Context.getCurrentContext();
		JSLogFileWriter myObject = null;
		try {
			myObject = (JSLogFileWriter) ctx.newObject(scope, "LogFileWriter", null);
		} catch (Exception e) {
			throw new EvaluatorException("Cannot create LogFileWriter object : " + e);
		}
		return myObject;
	}
	
	/**
	 * Creates a writer for the named log file in the server log directory.
	 * @param file the log name, without path separators
	 */
	public void jsConstructor(String file) {
		// Rejecting both separators keeps the name inside the log directory; "a/b" and "a\\b" both
		// fail, but ".." alone is allowed.
		if(file.indexOf('/') >= 0 || file.indexOf('\\') >= 0) {
			throw new EvaluatorException("Cannot create file, reason : file name cannot include '/' or '\\' character");
		}
		// The path is relative to the working directory, and ".log" is always added, so "audit"
		// becomes "../server/vmo/log/audit.log".
		initialize("../server/vmo/log/" + file + ".log");				
	}

	/**
	 * Open the file for writing
	 */
	public void jsFunction_open() throws EvaluatorException {
		boolean seek = false;
		// Unlike FileWriter, no write-rights check runs here, and the path is fixed by the
		// constructor.
		File f = new File(filePath);
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				throw new EvaluatorException("Cannot create file, reason : " + e.getMessage());
			}
		} else {
			seek = true;
		}
		// Opening does not truncate, so the seek below makes writes append after existing content.
		open(1);
		if (seek) { // append
			try {
				raf.seek(raf.length());
			} catch (IOException e) {
				throw new EvaluatorException("Cannot append");
			}
		}
	}

	/** Cleans the file but does not delete it. The file must be open. */
	public void jsFunction_clean() throws EvaluatorException {
		if (filePath == null) {
			throw new EvaluatorException("File Not Set ");
		}
		if (raf == null) {
			throw new EvaluatorException("File Not Open : " + filePath);
		}
		try {
			// The seek back to 0 keeps the next write at the start of the now empty file.
			raf.setLength(0);
			raf.seek(0);
		} catch (IOException e) {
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
		// Unknown types fall back to Unix "\n".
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
	 * Write new line in the file. A line end will be appended.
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
	 * Appends value to the end of file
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
		// Synchronous mode means each log write waits for the storage device.
		return "rws";
	}

	public String getClassName() {
		return "LogFileWriter";
	}

	/**
	 * Close log file
	 * @throws EvaluatorException
	 */
    public void jsFunction_close() throws EvaluatorException {
    	super.jsFunction_close();
    }

	/**
	 * Checks if the log file exists.
	 * @return true if file exists otherwise false 
	 */
    public boolean jsGet_exists() {
        return super.jsGet_exists();
    }

}
