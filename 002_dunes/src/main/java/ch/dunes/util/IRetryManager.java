package ch.dunes.util;

/**
 * Tells a retry loop ({@link StubbornRetrier}) to give up, e.g. once its owner has stopped.
 */
public interface IRetryManager {

	boolean shouldInterrupt();
}
