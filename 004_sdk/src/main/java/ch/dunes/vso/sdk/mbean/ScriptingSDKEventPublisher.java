package ch.dunes.vso.sdk.mbean;

import ch.dunes.vso.sdk.api.IPluginEventPublisher;

import com.vmware.o11n.messaging.policy.IPolicyNotificationCenter;

import java.util.Properties;

import javax.jms.JMSException;

/**
 * The server's publisher of plug-in events: a trigger becomes a policy trigger event on the
 * policy event bus, owned by the object's id, where the policy handlers and the scripts waiting
 * for the trigger listen.
 */
public class ScriptingSDKEventPublisher implements IPluginEventPublisher {

	private final IPolicyNotificationCenter notificationCenter;

	public ScriptingSDKEventPublisher(IPolicyNotificationCenter notificationCenter) {
		this.notificationCenter = notificationCenter;
	}

	/**
	 * @throws IllegalStateException when the event cannot be posted
	 */
	@Override
	public void pushTrigger(String id, String triggerName, Properties properties) {
		try {
			notificationCenter.postCustomEvent(triggerName, id, properties);
		} catch (JMSException e) {
			throw new IllegalStateException("Unable to post trigger '" + triggerName + "' of object '" + id + "'", e);
		}
	}
}
