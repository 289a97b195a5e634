/*
 * Declares one factory method that supplies a VSOServerFactoryClient.
 */
package ch.dunes.workflow.engine.mbean.helper;

import ch.dunes.ejb.client.VSOServerFactoryClient;

public interface IVSOFactoryClientFactory {
    VSOServerFactoryClient createFactoryClient();
}
