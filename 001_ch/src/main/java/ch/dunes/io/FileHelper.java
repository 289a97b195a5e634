package ch.dunes.io;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Path and directory helpers. Paths are split at '/' and '\' alike, and joined with '/'.
 */
public final class FileHelper {

	private static final String[] BINARY_UNITS = { "KB", "MB", "GB", "TB", "PB" };

	private FileHelper() {
	}

	private static int lastSeparator(String path) {
		return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
	}

	/**
	 * @return the last element of the path, e.g. "c.txt" for "/a/b/c.txt"
	 */
	public static String getFileName(String path) {
		return path.substring(lastSeparator(path) + 1);
	}

	/**
	 * @return the path without its last element, e.g. "/a/b" for "/a/b/c.txt"; "" for a bare name
	 */
	public static String getDirectory(String path) {
		int index = lastSeparator(path);
		if (index < 0) {
			return "";
		}
		return index == 0 ? path.substring(0, 1) : path.substring(0, index);
	}

	/**
	 * @return the extension of the last path element without its dot ("txt" for "a/b.txt"), or ""
	 *         when it has none
	 */
	public static String getExtension(String path) {
		String name = getFileName(path);
		int index = name.lastIndexOf('.');
		return index < 0 ? "" : name.substring(index + 1);
	}

	public static String getExtension(File file) {
		return getExtension(file.getName());
	}

	/**
	 * @return the last path element without its extension, "b" for "a/b.txt"
	 */
	public static String getNameWithoutExtension(String path) {
		String name = getFileName(path);
		int index = name.lastIndexOf('.');
		return index < 0 ? name : name.substring(0, index);
	}

	public static String getNameWithoutExtension(File file) {
		return getNameWithoutExtension(file.getName());
	}

	/**
	 * Joins two paths with a single '/' between them.
	 */
	public static String appendToPath(String path, String toAdd) {
		if (path.isEmpty()) {
			return toAdd;
		}
		boolean endsWithSeparator = path.endsWith("/") || path.endsWith("\\");
		boolean startsWithSeparator = toAdd.startsWith("/") || toAdd.startsWith("\\");
		if (endsWithSeparator && startsWithSeparator) {
			return path + toAdd.substring(1);
		}
		if (endsWithSeparator || startsWithSeparator) {
			return path + toAdd;
		}
		return path + "/" + toAdd;
	}

	/**
	 * Turns a local path into the '/'-separated form used in the model, e.g. "a\b.html" to "a/b.html".
	 */
	public static String convertPathToDunesFileSystem(String path) {
		return path.replace('\\', '/');
	}

	/**
	 * Creates the directory and any missing parents.
	 */
	public static void createDirectoryStructure(String path) {
		new File(path).mkdirs();
	}

	/**
	 * Deletes the file, or the directory with everything below it; a link is deleted, not followed.
	 */
	public static void deleteDirectoryStructure(File file) {
		File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDirectoryStructure(child);
			}
		}
		file.delete();
	}

	public static void deleteDirectoryStructure(String path) {
		deleteDirectoryStructure(new File(path));
	}

	/**
	 * @return the temporary directory of this JVM
	 */
	public static String getTempDir() {
		return System.getProperty("java.io.tmpdir");
	}

	/**
	 * Formats a size in bytes with a 1024 base, e.g. "512 B", "1.5 KB", "3.0 MB".
	 */
	public static String getReadableBinaryValue(long size) {
		if (Math.abs(size) < 1024) {
			return size + " B";
		}
		double value = size;
		int unit = -1;
		while (Math.abs(value) >= 1024 && unit < BINARY_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.ROOT, "%.1f %s", value, BINARY_UNITS[unit]);
	}
}
