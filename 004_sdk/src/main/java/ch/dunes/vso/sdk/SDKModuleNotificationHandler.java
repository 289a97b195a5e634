package ch.dunes.vso.sdk;

import ch.dunes.jms.LocalPublisher;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;

/**
 * Notification handler of one module and session: each change a plug-in factory reports is
 * published on the SDK notification topic that the clients read, as a message whose properties
 * are "sdkModuleName", "sdkType" (the full type, "module:type"), "sdkId" (absent for all the
 * objects of the type) and "sdkSessionId".
 */
public class SDKModuleNotificationHandler implements IPluginNotificationHandler {

	private final SDKModuleDescription module;
	private final SDKSession session;
	private final LocalPublisher publisher;

	public SDKModuleNotificationHandler(SDKModuleDescription module, SDKSession session, LocalPublisher publisher) {
		this.module = module;
		this.session = session;
		this.publisher = publisher;
	}

	/**
	 * @throws IllegalStateException when the notification cannot be published
	 */
	@Override
	public void notifyElementUpdated(String type, String id) {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("sdkModuleName", module.getModuleName());
		properties.put("sdkType", module.getModuleName() + ":" + type);
		if (id != null) {
			properties.put("sdkId", id);
		}
		properties.put("sdkSessionId", session.getId());
		try {
			publisher.publish(null, properties);
		} catch (JMSException e) {
			throw new IllegalStateException("Unable to publish the change of '" + type + "' '" + id + "'", e);
		}
	}
}
