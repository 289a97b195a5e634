package ch.dunes.util;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retries an operation until it succeeds, blocking the calling thread meanwhile.
 */
public class BlockingRetrier {

	private static final Logger log = LoggerFactory.getLogger(BlockingRetrier.class);

	private BlockingRetrier() {
	}

	/**
	 * Calls the operation until it succeeds, waiting <code>delayMillis</code> after each failure,
	 * which is logged with <code>failedMessage</code>.
	 *
	 * @return the operation's result
	 * @throws IllegalStateException
	 *             when the thread is interrupted before the operation succeeded
	 */
	public static <T> T retryOperation(long delayMillis, String failedMessage, Callable<T> operation) {
		while (true) {
			try {
				return operation.call();
			} catch (Exception e) {
				log.error(failedMessage + "Retrying in " + delayMillis + " ms.", e);
			}
			try {
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException(failedMessage + "Retries interrupted.", e);
			}
		}
	}
}
