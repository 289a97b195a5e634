/*
 * Remote contract for versioning operations: committing, updating, deleting, synchronizing, and
 * querying status, latest revision and diffs. Each method carries a VSOMethodId string and a
 * SERVER VSOAllowedLicense marker, and declares RemoteException and DunesServerException.
 */
package ch.dunes.model.repository;

import ch.dunes.model.annotation.VSOAllowedLicense;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.annotation.VSOServerType;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

public interface IRepositoryFactory  {
	
	@VSOMethodId("commit")
	@VSOAllowedLicense(VSOServerType.SERVER)
	Revision commit(IVersionable aVersionable,String msg) throws RemoteException,DunesServerException;
	
	@VSOMethodId("update")
	@VSOAllowedLicense(VSOServerType.SERVER)
	Revision update(IVersionable aVersionable,Revision aRevision) throws RemoteException,DunesServerException;
	
	@VSOMethodId("delete")
	@VSOAllowedLicense(VSOServerType.SERVER)
	void delete(IVersionable aVersionable) throws RemoteException,DunesServerException;
	
	@VSOMethodId("synchronize")
	@VSOAllowedLicense(VSOServerType.SERVER)
	void synchronize(String aRepositoryName) throws RemoteException,DunesServerException;
	
	
	// Querying 
	@VSOMethodId("status")
	@VSOAllowedLicense(VSOServerType.SERVER)
	Status status(IVersionable aVersionable) throws RemoteException,DunesServerException;
	
	@VSOMethodId("getLastestRevision")
	@VSOAllowedLicense(VSOServerType.SERVER)
	Revision getLastestRevision(IVersionable aVersionable) throws RemoteException,DunesServerException;
	
	@VSOMethodId("diff")
	@VSOAllowedLicense(VSOServerType.SERVER)
	DiffDelta diff(IVersionable aVersionable,long aFromRevisionId) throws RemoteException,DunesServerException;
	



}
