package com.vmware.o11n.service.factory;

import ch.dunes.locking.LockingInfo;
import ch.dunes.scripting.server.locking.LockingSystem;
import ch.dunes.util.DunesServerException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The edit locks of the clients: the locks of {@link LockingSystem} (the table VMO_Lock), whose
 * owner is the user who took the lock, so that a key locked by one user is refused to every other
 * until it is unlocked. What a lock was taken for is kept in memory.
 */
public class LockStore {

	private final Map<String, LockingInfo> m_infos = new ConcurrentHashMap<String, LockingInfo>();

	/**
	 * @return the lock, null when the key is locked already
	 */
	public LockingInfo tryLockRemote(String lockingKey, String objectId, String objectName, String description)
			throws DunesServerException {
		String owner = user();
		try {
			if (!LockingSystem.lock(lockingKey, owner)) {
				return null;
			}
		} catch (Exception e) {
			throw new DunesServerException("Unable to lock '" + lockingKey + "': " + e.getMessage(), e);
		}
		LockingInfo info = new LockingInfo(lockingKey, objectId, objectName, description);
		m_infos.put(lockingKey, info);
		return info;
	}

	public void unlockRemote(LockingInfo info) throws DunesServerException {
		String owner = user();
		try {
			LockingSystem.unlock(info.getLockingKey(), owner);
		} catch (Exception e) {
			throw new DunesServerException("Unable to unlock '" + info.getLockingKey() + "': " + e.getMessage(), e);
		}
		m_infos.remove(info.getLockingKey());
	}

	public boolean hasLockRemote(String lockingKey) throws DunesServerException {
		return owners().containsKey(lockingKey);
	}

	/**
	 * @return who holds the lock and, when a client took it, what for; null when the key is not
	 *         locked
	 */
	public String getLockDescriptionRemote(String lockingKey) throws DunesServerException {
		String owner = owners().get(lockingKey);
		LockingInfo info = m_infos.get(lockingKey);
		return owner == null ? null : "Locked by " + owner + (info == null ? "" : ": " + info.getDescription());
	}

	/**
	 * @return the locks held, by key; those not taken by a client (e.g. by a script) with their
	 *         owner as their description
	 */
	public LockingInfo[] getAllLockingInfo() throws DunesServerException {
		List<LockingInfo> locks = new ArrayList<LockingInfo>();
		for (Map.Entry<String, String> lock : owners().entrySet()) {
			LockingInfo info = m_infos.get(lock.getKey());
			locks.add(info != null ? info : new LockingInfo(lock.getKey(), null, null, "Locked by " + lock.getValue()));
		}
		return locks.toArray(new LockingInfo[locks.size()]);
	}

	/**
	 * @return the owners of the locks held, by key
	 */
	private static Map<String, String> owners() throws DunesServerException {
		Map<String, String> owners = new TreeMap<String, String>();
		try {
			for (String lock : LockingSystem.retrieveAll()) {
				// "id,owner": the owner a client gives is a user name
				int comma = lock.lastIndexOf(',');
				owners.put(lock.substring(0, comma), lock.substring(comma + 1));
			}
		} catch (Exception e) {
			throw new DunesServerException("Unable to read the locks: " + e.getMessage(), e);
		}
		return owners;
	}

	/**
	 * @return the name of the current user, the owner of the locks he takes
	 */
	private static String user() throws DunesServerException {
		return String.valueOf(VSOFactoryStore.currentUser().getPrincipal());
	}
}
