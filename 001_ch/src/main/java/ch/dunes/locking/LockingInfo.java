package ch.dunes.locking;

import java.io.Serializable;

/**
 * A lock held in the repository, as given back by tryLockRemote and passed to unlockRemote.
 */
public class LockingInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String m_lockingKey;

	private final String m_objectId;

	private final String m_objectName;

	private final String m_description;

	/**
	 * @param lockingKey the unique key of the lock (e.g. a policy id)
	 * @param objectId the id of the locked object
	 * @param objectName a readable name of the locked object
	 * @param description what the object is locked for
	 */
	public LockingInfo(String lockingKey, String objectId, String objectName, String description) {
		m_lockingKey = lockingKey;
		m_objectId = objectId;
		m_objectName = objectName;
		m_description = description;
	}

	public String getLockingKey() {
		return m_lockingKey;
	}

	public String getObjectId() {
		return m_objectId;
	}

	public String getObjectName() {
		return m_objectName;
	}

	public String getDescription() {
		return m_description;
	}
}
