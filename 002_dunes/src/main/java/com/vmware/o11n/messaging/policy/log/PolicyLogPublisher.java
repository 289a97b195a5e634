package com.vmware.o11n.messaging.policy.log;

import ch.dunes.jms.LocalPublisher;
import ch.dunes.log.ScriptingExecutionLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * Publishes a batch of script logs on the policy log topic as one object message of "type" 11
 * holding the list, the form the clients read.
 */
public class PolicyLogPublisher extends LocalPublisher implements IPolicyLogPublisher {

	private static final int TYPE_LOG_BATCH = 11;

	public PolicyLogPublisher(Topic logTopic) {
		super(logTopic, false);
	}

	@Override
	public void publishPolicyLogs(List<ScriptingExecutionLog> logs) throws JMSException {
		publish(new ArrayList<ScriptingExecutionLog>(logs), Collections.singletonMap("type", TYPE_LOG_BATCH));
	}
}
