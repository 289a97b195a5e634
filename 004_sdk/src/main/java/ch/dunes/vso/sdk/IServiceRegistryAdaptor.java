package ch.dunes.vso.sdk;

import ch.dunes.vso.sdk.impl.ServiceRegistryImpl;

/**
 * Adaptor that uses the services the server offers; it receives the registry of its datasource
 * once all services are registered, before its plug-in publisher.
 */
public interface IServiceRegistryAdaptor {

	void setServiceRegistry(ServiceRegistryImpl registry);
}
