package ch.dunes.util.security;

import ch.dunes.util.security.FileHandlerAccessRights.Rights;

import java.io.File;
import java.io.IOException;

/**
 * Gives the file access rights of scripts.
 */
public final class FileHandlerAccessRightsFactory {

	private static FileHandlerAccessRights s_default;

	private FileHandlerAccessRightsFactory() {
	}

	/**
	 * @return the rights of scripts: all rights in the temporary directory of the JVM, none
	 *         elsewhere
	 */
	public static synchronized FileHandlerAccessRights getDefaultFileHandlerAccessRights() {
		if (s_default == null) {
			try {
				s_default = new FileHandlerAccessRights().grant(new File(System.getProperty("java.io.tmpdir")), Rights.read,
						Rights.write, Rights.execute);
			} catch (IOException e) {
				throw new IllegalStateException("Unable to resolve the temporary directory", e);
			}
		}
		return s_default;
	}
}
