package com.vmware.o11n.messaging.policy.log;

import ch.dunes.log.ScriptingExecutionLog;

import java.util.List;

import javax.jms.JMSException;

/**
 * Publishes script log entries to the clients following them.
 */
public interface IPolicyLogPublisher {

	void publishPolicyLogs(List<ScriptingExecutionLog> logs) throws JMSException;
}
