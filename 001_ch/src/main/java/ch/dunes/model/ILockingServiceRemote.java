package ch.dunes.model;

import ch.dunes.locking.LockingInfo;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

/**
 * Remote locking contract: one lock per locking key, released by passing back the LockingInfo
 * returned from tryLockRemote.
 */
public interface ILockingServiceRemote {
	
	/**
	 * Creates a new lock if possible.
	 * 
	 * @param lockingKey,
	 * 					The unique locking key (e.g. policyId).
	 * @param objectId,
	 * 					The id of the object being locked.
	 * @param objectName,
	 * 					A nice descriptor of the object beeing locked.
	 * @param description
	 * 					A nice descriptior about what for it is being locked.
	 * @return
	 * 					The locking info (with locking key for lock removal).
	 * @throws RemoteException
	 * @throws DunesServerException
	 */
	public LockingInfo tryLockRemote(String lockingKey, String objectId, String objectName, String description) throws RemoteException, DunesServerException;
	
	/**
	 * Removes the lock.
	 * 
	 * @param info
	 * 				The LockingInfo matching the previous created lock with tryLock.
	 * @throws RemoteException
	 * @throws DunesServerException
	 */
	public void unlockRemote(LockingInfo info) throws RemoteException, DunesServerException;
	
	/**
	 * Returns a nice String describing the current lock.
	 * 
	 * @param lockingKey,
	 * 					The unique lockingKey to identify the lock (e.g. the policyId).
	 * @return
	 * 					The current description (e.g. Locked by Workflow:XYZ).
	 * @throws RemoteException
	 * @throws DunesServerException
	 */
	public String getLockDescriptionRemote(String lockingKey) throws RemoteException, DunesServerException;
	
	/**
	 * Checks whether for the given lockingKey (e.g. policyId) a corresponding lock exists.
	 * 
	 * @param lockingKey
	 * 					The unique lockingKey (e.g. the policyId).
	 * @return
	 * 					true when an adequate lock exists for this lockingKey, false if the object (e.g. a policy) is not locked.
	 * @throws RemoteException
	 * @throws DunesServerException
	 */
	public boolean hasLockRemote(String lockingKey) throws RemoteException, DunesServerException;
	
	/**
	 * Returns every lock currently held, as an array of their LockingInfo records.
	 */
	public LockingInfo[] getAllLockingInfo() throws RemoteException, DunesServerException;
	
}
