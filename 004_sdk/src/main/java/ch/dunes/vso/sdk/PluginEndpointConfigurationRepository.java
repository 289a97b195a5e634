package ch.dunes.vso.sdk;

/**
 * Store of the endpoint configurations of the plug-ins, set on the modules factory and handed to
 * each datasource's endpoint configuration service.
 */
public interface PluginEndpointConfigurationRepository {
}
