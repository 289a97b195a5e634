/*
 * Registers and removes plugin watchers by id, and offers start and stop lifecycle hooks.
 */
package ch.dunes.workflow.signal.event;

import ch.dunes.vso.sdk.api.PluginWatcher;

public interface IEventHandlerService {
	
	void addWatcher(PluginWatcher watcher);

	boolean removeWatcher(String watcherId);

	void start() throws Exception;

	void stop();
}
