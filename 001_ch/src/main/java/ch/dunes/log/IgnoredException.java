package ch.dunes.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records an exception that its catcher deliberately lets go, at debug level, so that it stays
 * visible when looking for a fault without cluttering the normal log.
 */
public final class IgnoredException {

	private static final Logger log = LoggerFactory.getLogger(IgnoredException.class);

	private IgnoredException() {
	}

	public static void ignore(Throwable exception) {
		log.debug("Ignored exception", exception);
	}

	public static void ignore(String message, Throwable exception) {
		log.debug(message, exception);
	}
}
