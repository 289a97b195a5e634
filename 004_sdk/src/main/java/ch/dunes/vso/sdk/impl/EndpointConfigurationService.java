package ch.dunes.vso.sdk.impl;

import ch.dunes.vso.sdk.PluginEndpointConfigurationRepository;
import ch.dunes.vso.sdk.SDKModuleDescription;
import ch.dunes.vso.sdk.endpoints.IEndpointConfigurationService;

/**
 * Endpoint configuration service of one plug-in module, over the server's repository of endpoint
 * configurations.
 */
public class EndpointConfigurationService implements IEndpointConfigurationService {

	private final SDKModuleDescription module;

	private final boolean shared;

	private final PluginEndpointConfigurationRepository repository;

	/**
	 * @param module module whose configurations the service provides
	 * @param shared whether the configurations are shared with the other modules
	 * @param repository store of the configurations, may be null when none is set up
	 */
	public EndpointConfigurationService(SDKModuleDescription module, boolean shared, PluginEndpointConfigurationRepository repository) {
		this.module = module;
		this.shared = shared;
		this.repository = repository;
	}

	@Override
	public String toString() {
		return "EndpointConfigurationService[" + module.getModuleName() + (shared ? ", shared" : "") + ", " + repository + "]";
	}
}
