package com.vmware.o11n.messaging.workflow;

import ch.dunes.jms.LocalPublisher;

import com.vmware.o11n.messaging.workflow.jms.WorkflowSignalMessage;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * Publishes workflow signal messages as object messages whose "type" and "signalType" properties
 * are the message and signal types, so each listener selects the ones it handles.
 */
public class WorkflowSignalMessagePublisher extends LocalPublisher {

	public WorkflowSignalMessagePublisher(Topic topic) {
		super(topic, false);
	}

	public void postMessage(WorkflowSignalMessage message) throws JMSException {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("type", message.getMessageType());
		properties.put("signalType", message.getSignalType());
		publish(message, properties);
	}
}
