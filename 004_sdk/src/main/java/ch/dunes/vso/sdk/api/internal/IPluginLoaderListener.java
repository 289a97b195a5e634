package ch.dunes.vso.sdk.api.internal;

/**
 * Adaptor that wants to hear how the loading of plug-ins goes.
 */
public interface IPluginLoaderListener {

	void handleEvent(PluginLoaderEvent event);
}
