package ch.dunes.vso.sdk.api;

import javax.security.auth.login.LoginException;

/**
 * Entry point of a plug-in, named in its module description and created once per datasource.
 * It creates the plug-in factory of each session and receives the watchers, event publishers and
 * licences of the plug-in.
 */
public interface IPluginAdaptor {

	/**
	 * @param pluginName name of the module the adaptor belongs to
	 */
	void setPluginName(String pluginName);

	/**
	 * @param pluginPublisher publisher the plug-in reports through
	 */
	void setPluginPublisher(IPluginPublisher pluginPublisher);

	/**
	 * Creates the plug-in factory of a session.
	 *
	 * @param sessionId id of the session
	 * @param username user name, null for an anonymous login
	 * @param password password, null for an anonymous login
	 * @param handler handler the factory notifies inventory changes to
	 * @return the factory of the session
	 */
	IPluginFactory createPluginFactory(String sessionId, String username, String password, IPluginNotificationHandler handler)
			throws SecurityException, LoginException, PluginLicenseException;

	/**
	 * Releases a factory made by {@link #createPluginFactory}.
	 */
	void uninstallPluginFactory(IPluginFactory factory);

	/**
	 * @param licenses licences of the plug-in, never null
	 * @throws PluginLicenseException if a licence is not valid
	 */
	void installLicenses(PluginLicense[] licenses) throws PluginLicenseException;

	/**
	 * Starts publishing the events of an inventory object to the given publisher.
	 *
	 * @param type type of the object
	 * @param id id of the object
	 */
	void registerEventPublisher(String type, String id, IPluginEventPublisher publisher);

	/**
	 * Stops what {@link #registerEventPublisher} started.
	 */
	void unregisterEventPublisher(String type, String id, IPluginEventPublisher publisher);

	/**
	 * Starts watching the trigger of a watcher.
	 */
	void addWatcher(PluginWatcher watcher);

	/**
	 * Stops watching the watcher with the given id.
	 */
	void removeWatcher(String watcherId);
}
