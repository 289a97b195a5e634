/*
 * Adds no members to the factory client contract it extends.
 */
package ch.dunes.model.client;

public interface IExtendedVSOFactoryClient extends IVSOFactoryClient {
	
}
