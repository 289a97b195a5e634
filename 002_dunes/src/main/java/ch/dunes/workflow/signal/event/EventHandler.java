/*
 * Keeps the plugin watchers that workflows wait on, keyed by watcher id, and mirrors each add and
 * remove into the scripting SDK. A condition-reached message or an expired timeout removes the
 * watcher and notifies the signal scheduler, which must be set through setSignalScheduler before
 * either path runs. All map changes and SDK calls happen under the map's lock. Because the timeout
 * check holds that same lock while it notifies and removes, a watcher whose message arrives as its
 * timeout expires produces only one of the two notifications.
 */
package ch.dunes.workflow.signal.event;

import ch.dunes.vso.sdk.api.PluginWatcher;
import ch.dunes.workflow.signal.mbean.IWorkflowSignalScheduler;

import com.vmware.o11n.messaging.workflow.jms.WorkflowSignalMessage;
import com.vmware.o11n.service.cluster.INodeService;
import com.vmware.o11n.service.sdk.IScriptingSDK;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventHandler implements IEventHandlerService {
	private final Logger log = LoggerFactory.getLogger(this.getClass().getName());
	private IWorkflowSignalScheduler signalScheduler;
	/**
	 * Hashtable is itself synchronized, but the explicit lock on it is still needed so that
	 * check-then-remove and iteration happen as one step.
	 */
	private final Map<String, PluginWatcher> watchersMap = new Hashtable<String, PluginWatcher>();
	private final IScriptingSDK scriptingSDK;
	private final INodeService nodeService;

	public EventHandler(IScriptingSDK scriptingSDK, INodeService nodeService) {
		this.scriptingSDK = scriptingSDK;
		this.nodeService = nodeService;
	}
	
	@Override
	public synchronized void start() throws Exception {
		
	}

	@Override
	public synchronized void stop() {
		
	}
	
	@Override
	public void addWatcher(PluginWatcher watcher) {
		// The timeout is fixed before the watcher becomes visible to checkTimerTimeouts.
		watcher.setTimeoutDate();
		synchronized (watchersMap) {
			watchersMap.put(watcher.getId(), watcher);
			scriptingSDK.addWatcher(watcher);
		}
	}
	
	@Override
	public boolean removeWatcher(String watcherId)
	{
		synchronized (watchersMap) {
			if (watchersMap.containsKey(watcherId)) {
				scriptingSDK.removeWatcher(watchersMap.get(watcherId));
				watchersMap.remove(watcherId);
				return true;
			}
			else {
				this.log.debug("Trying to remove a non-existing watcher '" + watcherId + "'");
				return false;
			}
		}
	}
	
	public void onMessage(WorkflowSignalMessage.WorkflowWatcherSignalMessage message) {
		try {
			if (message != null) {
				try {
					String watcherId = message.getSignalId();
					// Only the first message for an id finds the watcher, so duplicate messages
					// are logged and ignored.
					if (removeWatcher(watcherId))
						this.signalScheduler.watcherConditionReached(watcherId);
					else
						this.log.debug("Received a condition reached message for an unknown watcher '" + watcherId + "'");
				}
				catch (Exception ex) {
					this.log.warn("Error while treating watcher condition reached message", ex);
				}
			}
		}
		catch (Exception ex) {
			this.log.warn("Error in watcher condition listener run loop", ex);
		}
	}
	
	public void checkTimerTimeouts() {
		
		if(!nodeService.isNodeRunning()) {
			return;
		}

		try {
			synchronized (watchersMap) {
				List<String> watchersToRemove = new ArrayList<String>();
				Collection<PluginWatcher> watchers = watchersMap.values();
				Date now = new Date();
				for (PluginWatcher watcher : watchers) {
					long timeout = watcher.getTimeoutDate();
					// -1 marks a watcher with no timeout.
					if (timeout > -1) {
						if (now.after(new Date(timeout))) {
							this.signalScheduler.watcherHasTimeout(watcher.getId());
							watchersToRemove.add(watcher.getId());
						}
					}
				}

				// Removal waits until iteration ends, because changing the map while iterating its
				// values view would make the iterator throw ConcurrentModificationException.
				for (String watcherId : watchersToRemove)
					removeWatcher(watcherId);
			}
		}
		catch (Exception ex) {
			this.log.warn("Error in watcher condition timeout check loop", ex);
		}
	}

	public void setSignalScheduler(IWorkflowSignalScheduler signalScheduler) {
		this.signalScheduler = signalScheduler;
	}
}
