package com.vmware.o11n.messaging.policy;

import java.util.Properties;

import javax.jms.JMSException;

/**
 * Posts the events that policies, waiting scripts and waiting workflows receive.
 */
public interface IPolicyNotificationCenter {

	/**
	 * Posts a custom event, received as the trigger named after its type by those waiting on its
	 * key (e.g. {@code System.waitTriggerEvent(key, type)}).
	 *
	 * @param properties the values of the event, or null
	 */
	void postCustomEvent(String type, String key, Properties properties) throws JMSException;

	/**
	 * Posts that the trigger of a plug-in watcher happened, which resumes the workflow waiting on it.
	 */
	void postWatcherEvent(String watcherId) throws JMSException;
}
