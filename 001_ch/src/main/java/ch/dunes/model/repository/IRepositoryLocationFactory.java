/*
 * Remote contract to look up, insert, update and delete RepositoryLocation records. Each of its
 * five methods carries a VSOMethodId string and a SERVER VSOAllowedLicense marker, and declares
 * RemoteException and DunesServerException.
 */
package ch.dunes.model.repository;

import ch.dunes.model.annotation.VSOAllowedLicense;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.annotation.VSOServerType;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

public interface IRepositoryLocationFactory  {
	
	@VSOMethodId("getRepositoryLocationForId")
	@VSOAllowedLicense(VSOServerType.SERVER)
	RepositoryLocation getRepositoryLocationForId(String anId) throws RemoteException,DunesServerException;
	
	@VSOMethodId("getRepositoryLocationForName")
	@VSOAllowedLicense(VSOServerType.SERVER)
	RepositoryLocation getRepositoryLocationForName(String aName) throws RemoteException,DunesServerException;
	
	@VSOMethodId("insertRepositoryLocation")
	@VSOAllowedLicense(VSOServerType.SERVER)
	RepositoryLocation insertRepositoryLocation(RepositoryLocation aRepositoryLocation) throws RemoteException,DunesServerException;
	
	@VSOMethodId("updateRepositoryLocation")
	@VSOAllowedLicense(VSOServerType.SERVER)
	void updateRepositoryLocation(RepositoryLocation aRepositoryLocation) throws RemoteException,DunesServerException;
	
	@VSOMethodId("deleteRepositoryLocation")
	@VSOAllowedLicense(VSOServerType.SERVER)
	void deleteRepositoryLocation(RepositoryLocation aRepositoryLocation) throws RemoteException,DunesServerException;
	
	

}
