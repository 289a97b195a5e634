package ch.dunes.vso.sdk.api.internal;

/**
 * Event of the plug-in loader ("loaded", "failed", "all_loaded"), with the names of the loaded
 * plug-ins when it concerns all of them.
 */
public class PluginLoaderEvent {

	private final String type;

	private final String[] pluginNames;

	public PluginLoaderEvent(String type) {
		this(type, null);
	}

	public PluginLoaderEvent(String type, String[] pluginNames) {
		this.type = type;
		this.pluginNames = pluginNames;
	}

	public String getType() {
		return type;
	}

	/**
	 * @return the names of the loaded plug-ins, null for an event of one plug-in
	 */
	public String[] getPluginNames() {
		return pluginNames;
	}
}
