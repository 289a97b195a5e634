package ch.dunes.vso.sdk.api;

/**
 * Publisher of the events of watched inventory objects, given to the adaptor in
 * {@link IPluginAdaptor#registerEventPublisher(String, String, IPluginEventPublisher)}.
 */
public interface IPluginEventPublisher {
}
