package com.vmware.o11n.service;

import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.resource.ResourceElementContent;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.List;

/**
 * The repository's resource elements and their categories, as server-side code reads and changes
 * them.
 */
public interface IResourceElementManagementService {

	List<ResourceElementCategory> getRootResourceElementCategorys() throws RemoteException, DunesServerException;

	List<ResourceElementCategory> getResourceElementCategorys(ResourceElementCategory category)
			throws RemoteException, DunesServerException;

	/**
	 * @return the stored category
	 */
	ResourceElementCategory insertResourceElementCategory(ResourceElementCategory category)
			throws RemoteException, DunesServerException;

	List<ResourceElement> getResourceElements(ResourceElementCategory category)
			throws RemoteException, DunesServerException;

	/**
	 * @return the stored element, with its id
	 */
	ResourceElement insertResourceElement(ResourceElement element) throws RemoteException, DunesServerException;

	void deleteResourceElement(ResourceElement element) throws RemoteException, DunesServerException;

	ResourceElementContent getResourceElementContent(ResourceElement element)
			throws RemoteException, DunesServerException;

	/**
	 * @return the stored content, e.g. with its new checksum
	 */
	ResourceElementContent updateResourceElementWithContent(ResourceElement element, ResourceElementContent content)
			throws RemoteException, DunesServerException;
}
