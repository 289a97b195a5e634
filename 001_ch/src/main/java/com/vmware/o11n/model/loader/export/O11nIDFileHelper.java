/*
 * Keeps a per-directory properties file named .o11nids that maps file names to element ids, so
 * content stored as plain files can be matched to its element again. Both methods create the id
 * file when it is absent and load it fully before looking up the entry for the given file's name.
 */
package com.vmware.o11n.model.loader.export;

import ch.dunes.model.IPackageable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class O11nIDFileHelper {

	public static String readElementID(File file) throws IOException {
		File dir = file.getParentFile();

		File idInfo = new File(dir, ".o11nids");

		if (!idInfo.exists() && !idInfo.createNewFile()) {
			throw new IOException("Cannot create file " + idInfo.getAbsolutePath());
		}

		FileInputStream infoStream = new FileInputStream(idInfo);
		Properties prop = new Properties();
		prop.load(infoStream);
		infoStream.close();

		String fileName = file.getName();
		// Returns null when the file name has no entry, which is always the case right after the
		// id file was created.
		return prop.getProperty(fileName);
	}

	public static void writeElementID(IPackageable element, File file) throws IOException {
		if (element.getId() == null) {
			throw new IOException("ID is not defined for resource element");
		}

		File dir = file.getParentFile();

		File idInfo = new File(dir, ".o11nids");

		if (!idInfo.exists() && !idInfo.createNewFile()) {
			throw new IOException("File '" + idInfo.getAbsolutePath() + "' cannot be created");
		}

		FileInputStream infoStream = new FileInputStream(idInfo);
		Properties prop = new Properties();
		prop.load(infoStream);
		infoStream.close();

		String fileName = file.getName();
		// An existing entry is never rewritten: a matching id leaves the file alone and a
		// differing id raises IOException, so one file name stays bound to one id.
		String alreadyId = prop.getProperty(fileName);
		if (alreadyId == null) {
			// The whole property set, with the new entry added, replaces the file's contents; the
			// output stream is opened only after loading has finished and the input stream is
			// closed.
			FileOutputStream out = new FileOutputStream(idInfo);
			prop.setProperty(fileName, element.getId());
			prop.store(out, "");
			out.close();
		} else {
			if (!element.getId().equals(alreadyId)) {
				throw new IOException("Not the same ID");
			}
		}

	}

}
