/*
 * Supports exporting packaged elements to a project folder on disk: it turns names into file
 * names, reads file bytes, picks the subfolder for each element type, and works out where an
 * element file sits below the project root. getPathsToProjectRoot and getPathToProjectRoot rely on
 * the recursive pathToRoot, which climbs parent directories and collects folder names until it
 * finds one holding the project marker file. ensureFileWritable checks a write target beforehand
 * and creates missing parent directories.
 */
package com.vmware.o11n.model.loader.export;

import ch.dunes.io.ByteArrayHelper;
import ch.dunes.model.IPackageable;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.workflow.Workflow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Vector;

public class FileNameHelper
{
	/**
	 * As a regex character class this covers slash, backslash and double quote.
	 */
	public static final String NOT_ALLOWED_CHARS =  "/\\\\\"";
	public static final String ARG_EXPRESSION = "[" + NOT_ALLOWED_CHARS + "]+";

	public static final String WEB_VIEW_EXT = "webview";
	public static final String WORKFLOW = "workflow";
	public static final String RULES = "rules";
	public static final String CONFIG = "config";
	public static final String ACTION = "action";
	public static final String PACKAGE = "o11nPackage";

	public static final String FOLDER_MODULES = "modules";
	public static final String FOLDER_RESOURCES = "resources";
	public static final String FOLDER_CONFIG = "config";
	public static final String FOLDER_RULES = "rules";

	public static final String FOLDER_WEBVIEW = "webviews";

	/**
	 * pathToRoot requires the folder directly under the project root to be one of these; the
	 * webview folder is not among them.
	 */
	public static final String[] ALLOWED_ROOT_FOLDERS =
		{
		FOLDER_MODULES,
		FOLDER_RESOURCES,
		FOLDER_CONFIG,
		FOLDER_RULES
	};

	public static final String O11N_PROJECT = ".o11nproject";
	public static final String ECLIPSE_PROJECT = ".project";
	public static final String O11N_IDS = ".o11nids";

	public static final String PACKAGE_METADATA_PATH = "META-INF/dunes-meta-inf.xml";

	public static final String METADATA_FILE_SUFFIX = ".element_info.xml";

	public static String toFilename(final String name)
	{
		// Each run of forbidden characters becomes one underscore, so "a//b\"c" gives "a_b_c".
		return name.replaceAll(ARG_EXPRESSION, "_");
	}

	public static byte[] readFile(final File f) throws IOException
	{
		if (!f.exists())
			throw new FileNotFoundException(f.getAbsolutePath());
		if (!f.canRead())
			throw new IOException("Unable to read file : "+f.getAbsolutePath());
		FileInputStream in = new FileInputStream(f);
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ByteArrayHelper.fillOutputStream(in, out, 128);
			return out.toByteArray();
		}
		finally
		{
			// Closing in finally releases the stream even when the copy throws.
			in.close();
		}
	}
	

	public static String getSubDirectoryForElement(IPackageable obj)
	{
		// Workflows and script modules share one folder; a package maps to the project root and
		// any other type is rejected.
		if(obj instanceof Workflow)
			return FOLDER_MODULES;
		else if(obj instanceof ScriptModule)
			return FOLDER_MODULES;
		else if(obj instanceof ResourceElement)
			return FOLDER_RESOURCES;
		else if(obj instanceof ConfigurationElement)
			return FOLDER_CONFIG;
		else if(obj instanceof PolicyTemplate)
			return FOLDER_RULES;
		else if(obj instanceof ch.dunes.model.pkg.Package)
			return ""; // root dir
		else
			throw new IllegalArgumentException("Object '"+obj+"' cannot be exported");
	}

	public static String[] getPathsToProjectRoot(File file) throws IOException
	{
		// A webview directory is accepted as a whole and gets an empty path.
		if(file.isDirectory() && file.getName().endsWith("."+WEB_VIEW_EXT))
			return new String[0];

		if(!file.isFile())
			throw new IllegalArgumentException("Element is not a file nor a webview");
		Vector<String> path = new Vector<String>();
		if(pathToRoot(path,file,null)) {
			String [] result = new String[path.size()];
			return path.toArray(result);
		} else
			return null;
	}

	/**
	 * Joins the names with leading slashes, so ["com","acme"] gives "/com/acme" and an empty array
	 * gives "".
	 */
	public static String getPathToProjectRoot(File file) throws IOException
	{
		String [] path = getPathsToProjectRoot(file);
		StringBuffer result = new StringBuffer();
		for(String str : path)
			result.append("/"+str);
		return result.toString();
	}

	/**
	 * Trace for /p/modules/com/wf.xml with the marker in /p: the file steps to /p/modules/com,
	 * which adds "com"; /p/modules adds "modules" at the front; /p holds the marker, previousFile
	 * is "modules", and removing index 0 leaves ["com"].
	 */
	private static boolean pathToRoot(Vector<String> path, File file, File previousFile) throws IOException
	{
		if(!file.exists())
			throw new FileNotFoundException(file.getAbsolutePath());
		// A plain file adds nothing itself, but it becomes previousFile for its parent directory.
		if(!file.isDirectory())
			return pathToRoot(path, file.getParentFile(), file);
		// Reaching a webview directory from below means the element lies inside a webview, which
		// is rejected.
		if(file.getName().endsWith("."+WEB_VIEW_EXT)) {
			if(previousFile==null) {
				path.clear();
				return true;
			} else
				throw new IllegalArgumentException("File is in a webview folder");
		}
		File[] children = file.listFiles();
		for(File child : children)
			if(child.isFile() && child.getName().equals(FileNameHelper.O11N_PROJECT))
				if(previousFile!=null) {
					// The folder directly below the project root must be one of the allowed root
					// folders.
					if(Arrays.asList(FileNameHelper.ALLOWED_ROOT_FOLDERS).contains(previousFile.getName())) {
						// Drops the allowed root folder's name, which was inserted last at the
						// front.
						path.remove(0);
						return true;
					} else
						throw new IllegalArgumentException("Project root directory is not valid");
				} else
					throw new IllegalArgumentException("Element is directly in the root folder");
		// Climbing to the filesystem root without finding the marker means the file is outside any
		// project.
		if(file.getParentFile()==null)
			throw new IllegalArgumentException("Element is not in a project");
		// Inserting at the front keeps names ordered from outermost to innermost.
		path.insertElementAt(file.getName(), 0);
		return pathToRoot(path, file.getParentFile(), file);
	}

	public static void ensureFileWritable(File file, boolean allowOverwrite) throws IOException
	{
		// Existence is checked before the directory check, so an existing path with overwriting
		// disallowed always fails with the first message.
		if (file.exists() && !allowOverwrite)
			throw new IOException(MessageFormat.format("File {0} already exists, but overwriting is not permitted", file.getPath()));
		if (file.exists() && !file.isFile())
			throw new IOException(MessageFormat.format("Path {0} already exists, but it is not a file", file.getPath()));
		// Missing parent directories are created here, so the caller can open the file directly
		// afterwards.
		if (!file.getParentFile().exists() && !file.getParentFile().mkdirs())
			throw new IOException(MessageFormat.format("Failed to create directory {0}", file.getParent()));
	}
}
