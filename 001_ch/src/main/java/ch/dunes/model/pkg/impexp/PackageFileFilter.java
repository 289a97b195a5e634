/*
 * Swing file chooser filter that shows directories and files ending in ".package", plus static
 * helpers giving extension patterns, their descriptions and an open-dialog title.
 */
package ch.dunes.model.pkg.impexp;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class PackageFileFilter extends FileFilter {

	public static final String FILE_EXTENSION = "package";

	public PackageFileFilter() {
	}

	/**
	 * Directories always pass so the user can browse into them; the suffix match is
	 * case-sensitive, so "x.PACKAGE" is rejected.
	 */
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}

		if (f.getName().endsWith("." + FILE_EXTENSION)) {
			return true;
		}

		return false;
	}

	public static String getUserHomePath() {
		return null;
	}

	public static String[] getExtensions() {
		return new String[] { "*." + FILE_EXTENSION, "*" };
	}

	public static String getOpenTitle() {
		return "Open VMO Package";
	}

	public static String[] getExtensionsDescription() {
		return new String[] { _getDescription() + " (**." + FILE_EXTENSION
				+ ") ", "All (*.*)" };

	}

	public static String _getDescription() {
		return "VMO Package files";
	}

	public String getDescription() {
		return _getDescription();
	}
}
