/*
 * Exposes lock, wait-for-lock, unlock, unlock-all and list-locks operations as static methods;
 * each logs its arguments, fetches the shared instance and forwards to that instance's
 * JdbcLocking, which is built from the datasource information returned by
 * DatasourceConnectionUtil. The internal methods do the same forwarding for callers holding an
 * instance from getInstance.
 */
package ch.dunes.scripting.server.locking;

import ch.dunes.util.jdbc.DatasourceConnectionFromXmlFile;
import ch.dunes.util.jdbc.DatasourceConnectionUtil;
import ch.dunes.util.jdbc.DatasourceInformation;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LockingSystem {

	public final static String LOCKING_JS_NAME = "LockingSystem";
	private final static Logger log = LoggerFactory
			.getLogger(LockingSystem.class);
	/**
	 * Shared instance, read and replaced only inside the synchronized getInstance.
	 */
	private static LockingSystem _lockingSystem = null;
	private JdbcLocking jdbcLocking = null;

	public synchronized static LockingSystem getInstance() {
		// Checking jdbcLocking as well as null discards an instance whose setup failed; because
		// the check and the replacement run under the class lock, concurrent first callers create
		// only one instance.
		if (_lockingSystem == null || _lockingSystem.jdbcLocking == null) {
			_lockingSystem = new LockingSystem();
		}
		return _lockingSystem;
	}

	/**
	 * Initialization errors are logged, not rethrown; jdbcLocking then stays null, calls on that
	 * instance fail with a NullPointerException and getInstance retries creation on the next call.
	 */
	private LockingSystem() {
		try {
			DatasourceInformation dsInfo = DatasourceConnectionUtil
					.getDatasourceInformation();
			DatasourceConnectionFromXmlFile dsConnection = new DatasourceConnectionFromXmlFile(
					dsInfo);
			this.jdbcLocking = new JdbcLocking(dsConnection);
		} catch (Exception ex) {
			log.error("Unable to initialize LockingSystem (Reason : "
					+ ex.getMessage() + ")");
			log.debug("Unable to initialize LockingSystem", ex);
		}
	}

	/**
	 * Returns the boolean from JdbcLocking.lock unchanged; what true and false mean is decided
	 * there.
	 */
	public static boolean lock(String lockId, String owner) throws Exception {
		log.debug("lock( \"" + lockId + "\", \"" + owner + "\")");
		return LockingSystem.getInstance().internalLock(lockId, owner);
	}

	/**
	 * Returns nothing, unlike lock; any blocking is done by JdbcLocking.lockAndWait.
	 */
	public static void lockAndWait(String lockId, String owner) throws Exception {
		log.debug("lockAndWait( \"" + lockId + "\", \"" + owner + "\")");
		LockingSystem.getInstance().internalLockAndWait(lockId, owner);
	}

	public static void unlock(String lockId, String owner) throws Exception {
		log.debug("unlock( \"" + lockId + "\", \"" + owner + "\")");
		LockingSystem.getInstance().internalUnlock(lockId, owner);
	}

	public static void unlockAll() throws Exception {
		log.debug("unlockAll()");
		LockingSystem.getInstance().internalUnlockAll();
	}

	public static List<String> retrieveAll() throws Exception {
		log.debug("retrieveAll()");
		return LockingSystem.getInstance().internalRetrieveAll();
	}

	public boolean internalLock(String lockId, String owner) throws SQLException,
			Exception {
		return this.jdbcLocking.lock(lockId, owner);
	}

	public void internalLockAndWait(String lockId, String owner)
			throws SQLException, Exception {
		this.jdbcLocking.lockAndWait(lockId, owner);
	}

	public void internalUnlock(String lockId, String owner) throws SQLException,
			Exception {
		this.jdbcLocking.unlock(lockId, owner);
	}

	public void internalUnlockAll() throws SQLException, Exception {
		this.jdbcLocking.unlockAll();
	}

	public List<String> internalRetrieveAll() throws SQLException, Exception {
		return this.jdbcLocking.retrieveAll();
	}

	/**
	 * Manual check that takes and releases lock id 1 under one owner, then takes and releases the
	 * same id under a second owner after the first release.
	 */
	public static void main(String[] args) {
		try {
			LockingSystem.lock("1", "lock1");
			LockingSystem.unlock("1", "lock1");

			LockingSystem.lock("1", "lock2");
			LockingSystem.unlock("1", "lock2");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
