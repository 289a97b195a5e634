package ch.dunes.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Sleeps for polling loops.
 */
public class ThreadHelper {

	private ThreadHelper() {
	}

	/**
	 * Sleeps between half and one and a half times the given time, so that loops started together
	 * do not poll in step.
	 */
	public static void randomSleep(int millis) throws InterruptedException {
		Thread.sleep(millis / 2 + ThreadLocalRandom.current().nextInt(millis + 1));
	}
}
