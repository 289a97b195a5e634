package ch.dunes.util;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.ScriptingConstants;

import java.io.IOException;

/**
 * The version of the running server.
 */
public class VersionReader {

	private VersionReader() {
	}

	/**
	 * @return the application version of the jar manifest ({@link DynamicInfo}), or the scripting
	 *         version when the classes carry none
	 */
	public static String getVersion() {
		String version = null;
		try {
			version = DynamicInfo.getApplicationVersion();
		} catch (IOException e) {
			IgnoredException.ignore(e);
		}
		return version != null ? version : ScriptingConstants.getScriptingVersion();
	}
}
