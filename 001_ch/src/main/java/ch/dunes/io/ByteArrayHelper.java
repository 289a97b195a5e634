package ch.dunes.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copy helper.
 */
public final class ByteArrayHelper {

	private ByteArrayHelper() {
	}

	/**
	 * Copies everything left in the input to the output, reading blocks of the given size. Neither
	 * stream is closed.
	 */
	public static void fillOutputStream(InputStream in, OutputStream out, int bufferSize) throws IOException {
		byte[] buffer = new byte[bufferSize];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
}
