package ch.dunes.vso.sdk.api;

/**
 * Publisher given to each plug-in adaptor, through which the plug-in reports to the server.
 */
public interface IPluginPublisher {

	/**
	 * Tells the server that the trigger of a watcher the adaptor was given happened: the workflow
	 * waiting on it resumes.
	 *
	 * @param watcherId id of the {@link PluginWatcher}
	 */
	void pushWatcherEvent(String watcherId);
}
