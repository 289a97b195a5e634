package ch.dunes.scripting.server.log;

/**
 * Collects policy log messages for publishing.
 */
public interface IPolicyLogCenter {

	/**
	 * Queues a policy log message.
	 * 
	 * @param ownerId
	 *            the log message owner
	 * @param severity
	 *            the log severity
	 * @param message
	 *            the log message
	 */
	void generateLogMessage(String ownerId, int severity, String message);

}
