package com.vmware.o11n.service.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the log events of scripts, workflows and policies to the server's log "Events", one line
 * each, at the level of its severity.
 */
public class LoggingService implements ILoggingService {

	private static final Logger log = LoggerFactory.getLogger("Events");

	@Override
	public void insertLogEvent(int severity, String shortDescription, String longDescription, String originUri,
			String userName, String objectId) {
		String line = "[" + objectId + "] " + userName + " : " + shortDescription
				+ (longDescription == null || longDescription.equals(shortDescription) ? "" : " - " + longDescription)
				+ (originUri == null ? "" : " (" + originUri + ")");
		if (severity >= 2) {
			log.error(line);
		} else if (severity == 1) {
			log.warn(line);
		} else {
			log.info(line);
		}
	}
}
