package ch.dunes.vso.sdk.api;

/**
 * Registration of a waiting {@link PluginTrigger}: handed to the plug-in named by the trigger,
 * identified by the id of the waiting workflow token.
 */
public class PluginWatcher {

	private final PluginTrigger trigger;

	private String id;

	/**
	 * Absolute time (ms) after which the watcher times out, -1 for none.
	 */
	private long timeoutDate = -1;

	public PluginWatcher(PluginTrigger trigger) {
		this.trigger = trigger;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getModuleName() {
		return trigger.getModuleName();
	}

	/**
	 * Fixes the timeout date from now and the trigger's timeout; a timeout of zero or less means
	 * no timeout (-1).
	 */
	public void setTimeoutDate() {
		long timeout = trigger.getTimeout();
		timeoutDate = timeout > 0 ? System.currentTimeMillis() + timeout : -1;
	}

	/**
	 * @return the absolute timeout date in milliseconds, or -1 when the watcher never times out
	 */
	public long getTimeoutDate() {
		return timeoutDate;
	}

	@Override
	public String toString() {
		return "PluginWatcher[id=" + id + ", module=" + getModuleName() + "]";
	}
}
