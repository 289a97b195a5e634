package ch.dunes.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Manifest;

/**
 * Version and build number of the running application, read from the manifest of the jar that
 * holds this class ("Implementation-Version" and "Implementation-Build"). Both are null when the
 * classes do not run from a jar or the manifest lacks them.
 */
public class DynamicInfo {

	private DynamicInfo() {
	}

	public static String getApplicationVersion() throws IOException {
		return readManifest("Implementation-Version");
	}

	public static String getBuildNumber() throws IOException {
		return readManifest("Implementation-Build");
	}

	private static String readManifest(String attribute) throws IOException {
		String classUrl = String.valueOf(DynamicInfo.class.getResource("DynamicInfo.class"));
		int jarEnd = classUrl.indexOf("!/");
		if (!classUrl.startsWith("jar:") || jarEnd == -1) {
			return null;
		}
		try (InputStream in = new URL(classUrl.substring(0, jarEnd + 2) + "META-INF/MANIFEST.MF").openStream()) {
			return new Manifest(in).getMainAttributes().getValue(attribute);
		}
	}
}
