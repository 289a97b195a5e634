package ch.dunes.vso.sdk.impl;

import java.util.Hashtable;
import java.util.Map;

/**
 * Services the server offers to the adaptor of a datasource, each under the full name of its
 * interface (e.g. "ch.dunes.vso.sdk.ssl.ISslService").
 */
public class ServiceRegistryImpl {

	private final Map<String, Object> services = new Hashtable<String, Object>();

	/**
	 * Replaces the service registered under the name; a null service removes it.
	 */
	public void registerService(String name, Object service) {
		if (service == null) {
			services.remove(name);
		} else {
			services.put(name, service);
		}
	}

	/**
	 * @return the service registered under the name, or null
	 */
	public Object getService(String name) {
		return services.get(name);
	}
}
