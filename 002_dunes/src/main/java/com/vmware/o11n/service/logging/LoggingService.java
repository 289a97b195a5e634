package com.vmware.o11n.service.logging;

import ch.dunes.log.ScriptingExecutionLog;
import ch.dunes.model.dunes.LogEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the log events of scripts, workflows and policies, and the script logs (System.log ...)
 * that the policy log topic carries, in memory for the clients to read back; also writes each
 * event to the server's log "Events", one line each, at the level of its severity.
 */
public class LoggingService implements ILoggingService, MessageListener {

	private static final Logger log = LoggerFactory.getLogger("Events");

	/** the "type" of a message holding a list of script logs */
	private static final int TYPE_LOG_BATCH = 11;

	private final List<LogEvent> m_events = Collections.synchronizedList(new ArrayList<LogEvent>());

	/** the script logs of each execution (workflow token, policy ...), in the order they came */
	private final Map<String, List<ScriptingExecutionLog>> m_scriptLogs = new ConcurrentHashMap<String, List<ScriptingExecutionLog>>();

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
		LogEvent event = new LogEvent(UUID.randomUUID().toString());
		event.setSeverity(severity);
		event.setLogTimeStamp(new Date());
		event.setShortDescription(shortDescription);
		event.setLongDescription(longDescription);
		event.setOriginatorUri(originUri);
		event.setOriginatorUserName(userName);
		event.setOriginatorId(objectId);
		m_events.add(event);
	}

	/**
	 * Keeps the script logs of a message of the policy log topic; other messages are left alone.
	 */
	@Override
	public void onMessage(Message message) {
		try {
			if (message instanceof ObjectMessage && message.propertyExists("type")
					&& message.getIntProperty("type") == TYPE_LOG_BATCH) {
				for (Object logged : (Collection<?>) ((ObjectMessage) message).getObject()) {
					ScriptingExecutionLog scriptLog = (ScriptingExecutionLog) logged;
					m_scriptLogs.computeIfAbsent(scriptLog.getId(),
							id -> Collections.synchronizedList(new ArrayList<ScriptingExecutionLog>())).add(scriptLog);
				}
			}
		} catch (JMSException e) {
			log.warn("Unable to read script logs : " + e);
		}
	}

	/**
	 * @return the events logged so far, oldest first
	 */
	public List<LogEvent> getLogEvents() {
		synchronized (m_events) {
			return new ArrayList<LogEvent>(m_events);
		}
	}

	/**
	 * @return the script logs of the execution, in the order they came; empty when there are none
	 */
	public List<ScriptingExecutionLog> getScriptLogs(String ownerId) {
		List<ScriptingExecutionLog> logs = ownerId == null ? null : m_scriptLogs.get(ownerId);
		if (logs == null) {
			return new ArrayList<ScriptingExecutionLog>();
		}
		synchronized (logs) {
			return new ArrayList<ScriptingExecutionLog>(logs);
		}
	}
}
