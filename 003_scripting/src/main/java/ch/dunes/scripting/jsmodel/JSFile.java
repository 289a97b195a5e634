/*
 * Gives scripts a File object that names a path and, through a host name that defaults to
 * localhost, marks it as local or remote. For a local object the getters query the disk on every
 * read, while for any other host exists, length and isDir report the stored m_exists, m_length and
 * m_directory fields. Operations that change the disk refuse remote objects, then ask the default
 * FileHandlerAccessRights policy for write rights before acting. Listing needs execute rights, and
 * canRead and canWrite combine the policy with the operating system's answer. Host comparisons
 * ignore case, so "LocalHost" counts as local.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.io.FileHelper;
import ch.dunes.util.security.FileHandlerAccessRights;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class JSFile extends JSObject {

    public static final String LOCALHOST = "localhost";
    private static final long serialVersionUID = 1L;

    /**
     * Holds the path as the script gave it, or in absolute form when built by createInstance. Most
     * operations build a fresh java.io.File from it on each call rather than caching one.
     */
    protected String m_filePath = null;
    private String m_hostName = LOCALHOST;
    /**
     * m_exists, m_length and m_directory answer exists, length and isDir for non-local hosts in
     * place of the disk.
     */
    private boolean m_exists = false;
    /**
     * -1 stands for an unknown length; it is also what jsGet_length returns for a local object
     * with no path.
     */
    private long m_length = -1;
    private boolean m_directory = false;

    /**
     * There is no null check here: a null or non-File argument fails at the cast and is rethrown
     * as EvaluatorException. The absolute path is stored after construction, so it replaces
     * whatever the script constructor set.
     */
    public static JSFile createInstance(Scriptable scope, Object file)
            throws EvaluatorException {
        Context ctx =Context.getCurrentContext();
        JSFile myObject = null;

        try {
            myObject = (JSFile)ctx.newObject(scope, "File", null);
            myObject.m_filePath = ((File)file).getAbsolutePath();
        } catch (Exception e) {
            throw new EvaluatorException("Cannot create service object : " + e);
        }
        return myObject;
    }


    public JSFile() {
    }

    public void jsConstructor(String file) {
        m_filePath = file;
    }

    public String getClassName() {
        return "File";
    }


    public String jsGet_hostname() {
        return m_hostName;
    }

    public void jsSet_hostname(String hostname) {
        m_hostName = hostname;
    }

    /**
     * Only local objects may be repointed. Because the host is checked first, hostname must be set
     * back to localhost before the path can change.
     */
    public void jsSet_path(String val) throws EvaluatorException {
        if (!m_hostName.equalsIgnoreCase(LOCALHOST)) {
            throw new EvaluatorException("Cannnot set path to a remote file");
        }
        m_filePath = val;
    }

    public String jsGet_path() {
        return m_filePath;
    }

    public boolean jsGet_isLocal() {
        return (m_hostName.equalsIgnoreCase(LOCALHOST));
    }

    /**
     * For a local object with no path this answers false rather than failing.
     */
    public boolean jsGet_exists() {
        if (m_hostName.equalsIgnoreCase(LOCALHOST)) {
            if (m_filePath != null) {
                return (new File(m_filePath).exists());
            }
            return false;
        }
        return m_exists;
    }

    public long jsGet_length() {
        if (m_hostName.equalsIgnoreCase(LOCALHOST)) {
            if (m_filePath != null) {
                return (new File(m_filePath).length());
            }
            return -1;
        }
        return m_length;
    }

    /**
     * directory, name and extension ignore the host and work only on the path string through
     * FileHelper.
     */
    public String jsGet_directory() {
        if (m_filePath != null) {
            return FileHelper.getDirectory(m_filePath);
        }
        return null;
    }

    public String jsGet_name() {
        if (m_filePath != null) {
            return FileHelper.getFileName(m_filePath);
        }
        return null;
    }

    public String jsGet_extension() {
        if (m_filePath != null) {
            return FileHelper.getExtension(new File(m_filePath));
        }
        return null;
    }

    public boolean jsGet_isDir() {
        if (m_hostName.equalsIgnoreCase(LOCALHOST)) {
            return new File(m_filePath).isDirectory();
        }
        return m_directory;
    }


    /**
     * throw EvaluatorException if Cannot write to path
     * @param content
     */
    public void jsFunction_write(String content) throws EvaluatorException {
        // Checks run in a fixed order: remote host, then write rights on the path, then the file
        // is created if it is missing, and only then is it opened. Parent directories are not
        // prepared here, unlike in jsFunction_createFile, so a missing directory surfaces as the
        // "Cannot create new file" error.
        if (!m_hostName.equalsIgnoreCase(LOCALHOST)) {
            throw new EvaluatorException("Cannnot write to remote files");
        }
        FileWriter os;
        File f = new File(m_filePath);
        if (!ch.dunes.util.security.FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().
            hasRights(f, FileHandlerAccessRights.Rights.write)) {
            throw new EvaluatorException("Permission denied on file '" + f.getAbsolutePath() +
                "' , write not allowed");
        }
        try {
            if (!new File(m_filePath).exists()) {
                new File(m_filePath).createNewFile();
            }
        } catch (IOException ex) {
            throw new EvaluatorException("Cannot create new file : " + m_filePath + " - " + ex);
        }
        try {
            // append=false truncates, so existing content is replaced rather than extended:
            // writing "ab" over a file holding "xyz" leaves "ab".
            os = new FileWriter(m_filePath, false);
            os.write(content);
            os.flush();
            os.close();
        } catch (IOException ex1) {
            throw new EvaluatorException("File Write IO Error : " + m_filePath + " - " + ex1);
        }
    }


    /**
     * Rename a file
     *
     * @param destPathName string
     */
    public boolean jsFunction_renameTo(String destPathName) {
        // Write rights are required on both the source and the destination path. A source that
        // does not exist throws an EvaluatorException.
        if (!m_hostName.equalsIgnoreCase(LOCALHOST)) {
            throw new EvaluatorException("Cannnot rename remote files");
        }
        File f = new File(m_filePath);
        if (!ch.dunes.util.security.FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().
            hasRights(f, FileHandlerAccessRights.Rights.write)) {
            throw new EvaluatorException("Permission denied on file '" + f.getAbsolutePath() +
                "' , write not allowed");
        }

        if (f.exists()) {
            File fileTo = new File(destPathName);
            if (!ch.dunes.util.security.FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().
                hasRights(fileTo, FileHandlerAccessRights.Rights.write)) {
                throw new EvaluatorException("Permission denied on file '" + fileTo.getAbsolutePath() +
                    "' , write not allowed");
            }

            // The boolean from File.renameTo goes straight back to the script, so a rename the
            // platform refuses gives false rather than an exception.
            return f.renameTo(new File(destPathName));
        }
        else {
            throw new EvaluatorException("Cannot rename non-existent files");
        }
    }


    /**
     * Create an empty file
     * @throws EvaluatorException if unable to create file
     */
    public void jsFunction_createFile() throws EvaluatorException {

        // Uses the same host and write-right checks as write.
        if (!m_hostName.equalsIgnoreCase(LOCALHOST)) {
            throw new EvaluatorException("Cannnot write to remote files");
        }
        File f = new File(m_filePath);
        if (!ch.dunes.util.security.FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().
            hasRights(f, FileHandlerAccessRights.Rights.write)) {
            throw new EvaluatorException("Permission denied on file '" + f.getAbsolutePath() +
                "' , write not allowed");
        }

        // An existing path, whether a file or a directory, is left untouched. Otherwise
        // FileHelper.createDirectoryStructure is called on the parent directory before
        // createNewFile creates the file.
        if (!new File(m_filePath).exists()) {
            String dir = FileHelper.getDirectory(m_filePath);
            FileHelper.createDirectoryStructure(dir);
            try {
                f.createNewFile();
            } catch (IOException ex1) {
                throw new EvaluatorException("Unable to create file");
            }
        }
    }


    /**
     * Create a directory structure
     * @throws EvaluatorException if unable to create directory
     */
    public void jsFunction_createDirectory() throws EvaluatorException {

        // Uses the same host and write-right checks as createFile, but hands the whole path to
        // FileHelper.createDirectoryStructure rather than its parent. An existing path is left as
        // it is.
        if (!m_hostName.equalsIgnoreCase(LOCALHOST)) {
            throw new EvaluatorException("Cannnot write to remote files");
        }

        File f = new File(m_filePath);
        if (!ch.dunes.util.security.FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().
            hasRights(f, FileHandlerAccessRights.Rights.write)) {
            throw new EvaluatorException("Permission denied on file '" + f.getAbsolutePath() +
                "' , write not allowed");
        }

        if (!new File(m_filePath).exists()) {
            FileHelper.createDirectoryStructure(m_filePath);
        }
    }

    /**
     * Delete a file
     * @throws EvaluatorException
     */
    public void jsFunction_deleteFile() throws EvaluatorException {

        // A missing path is a no-op, and nothing is returned to the script either way.
        if (!m_hostName.equalsIgnoreCase(LOCALHOST)) {
            throw new EvaluatorException("Cannnot write to remote files");
        }
        File f = new File(m_filePath);
        if (!ch.dunes.util.security.FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().
            hasRights(f, FileHandlerAccessRights.Rights.write)) {
            throw new EvaluatorException("Permission denied on file '" + f.getAbsolutePath() +
                "' , write not allowed");
        }

        if (new File(m_filePath).exists()) {
            f.delete();
        }
    }



    /**
     * Returns filepath as a string value
     *
     * @param typeHint Javascript type hint
     * @return m_filePath the Java object that holds the value of the JS object
     */
    public Object getDefaultValue(Class typeHint) {
        // Rhino asks for the default value when it converts the object to a primitive. Returning
        // the path for every hint means, for example, that "" + file yields the path string.
        return m_filePath;
    }

    /**
     * Return the list of file names in the directory
     * An optional file name extension can be specified
     * @param extension extension name filter
     * @throws EvaluatorException thrown if the path itself
     *         is not a directory
     * @return list of file names or null if an I/O error occurs
     */
    public String[] jsFunction_list(Object extension) throws EvaluatorException {
        // The directory test comes before the rights check, so a non-directory fails with "Not a
        // directory" whatever its rights.
        String[] files = null;
        File f = new File(m_filePath);
        if (!f.isDirectory()) {
            throw new EvaluatorException("Not a directory");
        }
        if (!ch.dunes.util.security.FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().
            hasRights(f, FileHandlerAccessRights.Rights.execute)) {
            throw new EvaluatorException("Permission denied on file '" + f.getAbsolutePath() +
                "' , execute not allowed");
        }

        // Both Java null and JavaScript undefined mean no filter, so list() with no argument
        // returns every entry name. Otherwise names are matched with a case-sensitive endsWith:
        // ".log" keeps "a.log" but drops "a.LOG", and "log" would also keep "catalog".
        if ((extension != null) && !(extension instanceof Undefined)) {
            // The local class can read extension because the parameter is effectively final.
            class suffixFilter implements FilenameFilter {
                public boolean accept(File dir, String name) {
                    return name.endsWith((String)extension);
                }
            }

            files = f.list(new suffixFilter());
        }
        else {
            files = f.list();
        }

        // These are entry names only, not full paths; File.list gives null if the directory cannot
        // be read.
        return files;
    }


    /**
     * Checks whether or not a file can be read
     *
     * @return true or false
     */
    public boolean jsFunction_canRead() {
        // A policy denial answers false without consulting the file system; otherwise the
        // operating system's readability decides.
        File f = new File(m_filePath);
        if (!ch.dunes.util.security.FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().
            hasRights(f, FileHandlerAccessRights.Rights.read)) {
            return false;
        }
        return f.canRead();
    }

    /**
     * Checks whether or not a file can be written to
     *
     * @return true or false
     */
    public boolean jsFunction_canWrite() {
        // Same two-step check as canRead, but for writing.
        File f = new File(m_filePath);
        if (!ch.dunes.util.security.FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().
            hasRights(f, FileHandlerAccessRights.Rights.write)) {
            return false;
        }
        return f.canWrite();
    }
}
