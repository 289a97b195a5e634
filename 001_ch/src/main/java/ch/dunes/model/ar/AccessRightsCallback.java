/*
 * Work that runs with a client factory while passthrough rights are bound.
 */
package ch.dunes.model.ar;

import ch.dunes.model.client.IVSOFactoryClient;

public interface AccessRightsCallback<T> {

    T execute(IVSOFactoryClient factory) throws Exception;
}
