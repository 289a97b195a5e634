package com.vmware.o11n.service.support;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs what a thread dies of, so that failures of worker threads show in the server log.
 */
public class LoggingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final Logger log = LoggerFactory.getLogger(LoggingUncaughtExceptionHandler.class);

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		log.error("Uncaught exception in thread '" + thread.getName() + "'", ex);
	}
}
