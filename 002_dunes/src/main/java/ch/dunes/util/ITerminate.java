package ch.dunes.util;

/**
 * Something running that can be ended from outside, e.g. at shutdown.
 */
public interface ITerminate {

	void terminate() throws Exception;
}
