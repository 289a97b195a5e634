package ch.dunes.vso.sdk.mbean;

import ch.dunes.vso.sdk.api.IPluginPublisher;

import com.vmware.o11n.messaging.policy.IPolicyNotificationCenter;

import javax.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The publisher each adaptor gets: a watcher event becomes a watcher signal, on which the event
 * handler resumes the workflow waiting on the watcher.
 */
public class ScriptingSDKPluginPublisher implements IPluginPublisher {

	private static final Logger log = LoggerFactory.getLogger(ScriptingSDKPluginPublisher.class);

	private final String moduleName;
	private final IPolicyNotificationCenter notificationCenter;

	public ScriptingSDKPluginPublisher(String moduleName, IPolicyNotificationCenter notificationCenter) {
		this.moduleName = moduleName;
		this.notificationCenter = notificationCenter;
	}

	/**
	 * @throws IllegalStateException when the event cannot be posted
	 */
	@Override
	public void pushWatcherEvent(String watcherId) {
		log.debug("Plug-in '" + moduleName + "' fires watcher '" + watcherId + "'");
		try {
			notificationCenter.postWatcherEvent(watcherId);
		} catch (JMSException e) {
			throw new IllegalStateException("Unable to post the event of watcher '" + watcherId + "'", e);
		}
	}
}
