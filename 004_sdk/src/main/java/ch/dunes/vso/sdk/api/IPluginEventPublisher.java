package ch.dunes.vso.sdk.api;

import java.util.Properties;

/**
 * Publisher of the events of watched inventory objects, given to the adaptor in
 * {@link IPluginAdaptor#registerEventPublisher(String, String, IPluginEventPublisher)}.
 */
public interface IPluginEventPublisher {

	/**
	 * Fires a trigger of a watched object: the policies listening on the object for that trigger
	 * run, and the scripts waiting for it resume.
	 *
	 * @param id id of the object, as registered
	 * @param triggerName name of the trigger (the event name the policies listen to)
	 * @param properties values handed to the listeners with the trigger, may be null
	 */
	void pushTrigger(String id, String triggerName, Properties properties);
}
