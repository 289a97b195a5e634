package ch.dunes.util;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retries an operation a number of times before giving up, unless its manager asks to stop.
 */
public class StubbornRetrier {

	private static final Logger log = LoggerFactory.getLogger(StubbornRetrier.class);

	private StubbornRetrier() {
	}

	/**
	 * Calls the operation until it succeeds, at most <code>attempts</code> times, waiting
	 * <code>delayMillis</code> between two calls. Before each retry the manager is asked whether to
	 * stop.
	 *
	 * @return the operation's result
	 * @throws Exception
	 *             the last failure, when all attempts failed or the manager stopped the retries
	 */
	public static <T> T retryAtAllCosts(int attempts, long delayMillis, IRetryManager manager, Callable<T> operation)
			throws Exception {
		for (int attempt = 1;; attempt++) {
			try {
				return operation.call();
			} catch (Exception e) {
				if (attempt >= attempts || manager.shouldInterrupt()) {
					throw e;
				}
				log.warn("Attempt " + attempt + " of " + attempts + " failed, retrying in " + delayMillis + " ms: " + e);
				Thread.sleep(delayMillis);
				if (manager.shouldInterrupt()) {
					throw e;
				}
			}
		}
	}
}
