package com.vmware.o11n.service.sdk;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.FinderEvent;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.URI;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.vso.sdk.api.PluginWatcher;

/**
 * The plug-in layer as the server uses it: SDK sessions of the scripts, the objects and watchers
 * whose plug-in events are listened to, and the installation of the plug-ins' server content.
 */
public interface IScriptingSDK {

	boolean hasActiveSession(String sessionId);

	void createSDKSession(String sessionID, IUserToken user) throws DunesServerException;

	FinderEvent[] getEventsForType(String type) throws SDKNoSuchTypeException;

	void addWatchedUri(URI uri) throws DunesServerException;

	void removeWatchedUri(URI uri) throws DunesServerException;

	void addWatcher(PluginWatcher watcher);

	void removeWatcher(PluginWatcher watcher);

	/**
	 * Installs the packages and content the loaded plug-ins bring into the repository.
	 */
	void performPluginServerInstallation(IVSOFactoryClient factory) throws DunesServerException;
}
