package com.vmware.o11n.service.logging;

/**
 * Stores the log events of scripts, workflows and policies.
 */
public interface ILoggingService {

	/**
	 * @param severity
	 *            0 info, 1 warning, 2 error
	 * @param originUri
	 *            the URI of the object the event is about, may be null
	 * @param userName
	 *            the user the event happened for
	 * @param objectId
	 *            the id the event is logged under, e.g. the workflow id
	 */
	void insertLogEvent(int severity, String shortDescription, String longDescription, String originUri,
			String userName, String objectId);
}
