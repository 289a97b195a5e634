package ch.dunes.vso.sdk.api;

/**
 * Publisher given to each plug-in adaptor, through which the plug-in reports to the server.
 */
public interface IPluginPublisher {
}
