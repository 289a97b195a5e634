package com.vmware.o11n.model;

import ch.dunes.model.IFolder;

/**
 * Names of a folder built from its chain of parent folders, root first.
 */
public class FolderUtil {

	private FolderUtil() {
	}

	/**
	 * Folder names joined with " / ", e.g. "Library / Mail".
	 */
	public static String getFullName(IFolder folder) {
		return join(folder, " / ");
	}

	/**
	 * Folder names joined with "/", e.g. "Library/Mail".
	 */
	public static String getPath(IFolder folder) {
		return join(folder, "/");
	}

	private static String join(IFolder folder, String separator) {
		StringBuilder result = new StringBuilder(String.valueOf(folder.getName()));
		for (IFolder parent = folder.getParentFolder(); parent != null; parent = parent.getParentFolder()) {
			result.insert(0, separator).insert(0, parent.getName());
		}
		return result.toString();
	}
}
