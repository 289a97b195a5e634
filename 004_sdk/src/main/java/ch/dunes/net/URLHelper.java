package ch.dunes.net;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;

/**
 * Helpers for the URLs of a plug-in folder.
 */
public final class URLHelper {

	private URLHelper() {
	}

	/**
	 * Appends a path to a URL with a single '/' between them, e.g. "file:/p/a.dar" and "/lib" give
	 * "file:/p/a.dar/lib".
	 */
	public static URL appendPath(URL base, String path) throws MalformedURLException {
		String text = base.toExternalForm();
		if (text.endsWith("/") && path.startsWith("/")) {
			return new URL(text + path.substring(1));
		}
		if (text.endsWith("/") || path.startsWith("/")) {
			return new URL(text + path);
		}
		return new URL(text + "/" + path);
	}

	/**
	 * @return the URLs of the entries of a local directory, sorted by name; null when the URL is
	 *         not a local directory
	 */
	public static URL[] subUrl(URL directory) throws IOException {
		File dir;
		try {
			dir = new File(directory.toURI());
		} catch (URISyntaxException | IllegalArgumentException e) {
			return null;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return null;
		}
		Arrays.sort(files);
		URL[] urls = new URL[files.length];
		for (int i = 0; i < files.length; i++) {
			urls[i] = files[i].toURI().toURL();
		}
		return urls;
	}
}
