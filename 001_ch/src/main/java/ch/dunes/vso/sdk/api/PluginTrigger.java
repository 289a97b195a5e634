package ch.dunes.vso.sdk.api;

import java.io.Serializable;

/**
 * Trigger a workflow waits on: names the plug-in that signals it and how long to wait.
 * <p>
 * Stored as a workflow attribute value (serialized by the trigger convertor), so it is
 * serializable.
 * </p>
 */
public class PluginTrigger implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String moduleName;

	private final long timeout;

	private final String sdkType;

	private final String sdkId;

	/**
	 * @param moduleName name of the plug-in that signals the trigger
	 * @param timeout time to wait in milliseconds; zero or less waits without limit
	 * @param sdkType type of the plug-in object watched, may be null
	 * @param sdkId id of the plug-in object watched, may be null
	 */
	public PluginTrigger(String moduleName, long timeout, String sdkType, String sdkId) {
		this.moduleName = moduleName;
		this.timeout = timeout;
		this.sdkType = sdkType;
		this.sdkId = sdkId;
	}

	public String getModuleName() {
		return moduleName;
	}

	public long getTimeout() {
		return timeout;
	}
}
