package ch.dunes.vso.sdk.endpoints;

/**
 * Service offered to plug-ins (registered under this interface's full name) that provides the
 * connection data they use to reach external systems.
 */
public interface IEndpointConfigurationService {
}
