package com.vmware.o11n.messaging.policy;

import ch.dunes.jms.LocalPublisher;

import com.vmware.o11n.messaging.workflow.WorkflowSignalMessagePublisher;
import com.vmware.o11n.messaging.workflow.jms.WorkflowSignalMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * Publishes on the policy event bus topic. A trigger is a message of "type" 3 with the
 * "ownerId" and "triggerName" properties that the subscribers select on, and a property "SDK_"
 * plus the name for each of its values. Watcher events go out as workflow signals.
 */
public class PolicyNotificationCenter extends LocalPublisher implements IPolicyNotificationCenter {

	private static final int TYPE_TRIGGER = 3;

	private final WorkflowSignalMessagePublisher m_signalPublisher;

	public PolicyNotificationCenter(Topic eventBusTopic, WorkflowSignalMessagePublisher signalPublisher) {
		super(eventBusTopic, false);
		m_signalPublisher = signalPublisher;
	}

	@Override
	public void postCustomEvent(String type, String key, Properties properties) throws JMSException {
		Map<String, Object> messageProperties = new HashMap<String, Object>();
		if (properties != null) {
			for (String name : properties.stringPropertyNames()) {
				messageProperties.put("SDK_" + name, properties.getProperty(name));
			}
		}
		messageProperties.put("type", TYPE_TRIGGER);
		messageProperties.put("ownerId", key);
		messageProperties.put("triggerName", type);
		publish(null, messageProperties);
	}

	@Override
	public void postWatcherEvent(String watcherId) throws JMSException {
		m_signalPublisher.postMessage(new WorkflowSignalMessage.WorkflowWatcherSignalMessage(watcherId));
	}
}
