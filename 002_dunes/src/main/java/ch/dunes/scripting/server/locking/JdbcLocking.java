/*
 * Implements named locks as rows in the database table VMO_Lock, where the primary key on id
 * allows only one row per lock at a time. Taking a lock inserts (id, owner) and succeeds only if a
 * row is added; releasing a lock deletes the row. Every public method except lockAndWait is
 * synchronized on the instance and uses the connection from the DatasourceConnection, ending each
 * operation with its own commit or rollback. lock and retrieveAll first call checkIfTableExists,
 * which creates the table when a probe query fails.
 */
package ch.dunes.scripting.server.locking;

import ch.dunes.log.IgnoredException;
import ch.dunes.util.jdbc.DatasourceConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcLocking {

	private Logger log = LoggerFactory.getLogger(JdbcLocking.class);
	private final DatasourceConnection dsConnection;

	/**
	 * The column widths of 100 match the length limit that validateLock checks before an insert.
	 */
	private final static String createSqlQuery = "CREATE TABLE VMO_Lock( id VARCHAR(100) PRIMARY KEY, owner VARCHAR(100) )";
	private final static String selectSqlQuery = "SELECT id from VMO_Lock";
	private final static String insertSqlQuery = "INSERT INTO VMO_Lock( id, owner ) VALUES( ?, ? )";
	private final static String deleteSqlQuery = "DELETE FROM VMO_Lock WHERE id = ?";
	private final static String deleteAllSqlQuery = "DELETE FROM VMO_Lock";
	private final static String selectAllSqlQuery = "SELECT id, owner from VMO_Lock";

	public JdbcLocking(DatasourceConnection dsConnection) {
		this.dsConnection = dsConnection;
	}

	/**
	 * Null values and values over 100 characters are rejected with LockException, so they fail
	 * here rather than in the database.
	 */
	private void validateLock(String lockId, String owner) {
		if ((lockId == null) || (lockId.length() > 100)) {
			throw new LockException(
					"Lock id must be not null and no longer than 100 characters");
		}
		if ((owner == null) || (owner.length() > 100)) {
			throw new LockException(
					"Owner must be not null and no longer than 100 characters");
		}
	}

	/**
	 * Returns true when the insert adds exactly one row. Locking an id that is already held
	 * violates the primary key, and that exception is logged at debug level and turned into false,
	 * so a held lock does not raise an error.
	 */
	public synchronized boolean lock(String lockId, String owner)
			throws SQLException,
			Exception {
		this.validateLock(lockId, owner);
		PreparedStatement stat = null;
		int res = -1;
		this.checkIfTableExists();
		try {
			stat = dsConnection.getConnection()
					.prepareStatement(JdbcLocking.insertSqlQuery);
			stat.setString(1, lockId);
			stat.setString(2, owner);
			res = stat.executeUpdate();
			if (res == 1) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			log.debug("Unable to insert row ", ex);
			return false;
		} finally {
			if (stat != null) {
				try {
					stat.close();
				} catch (Exception exIgnore) {
					IgnoredException.ignore(exIgnore);
				}
			}
			// Commits only when the row was inserted; any failure is rolled back, so the failed
			// insert leaves no open transaction on the connection.
			if (res == 1) {
				dsConnection.getConnection().commit();
			} else {
				dsConnection.getConnection().rollback();
			}
		}
	}

	/**
	 * Calls lock every 2000 ms until it succeeds, with no timeout. Because this method is not
	 * synchronized, other threads can use the instance between attempts. For example, while id "1"
	 * is held, each try logs and sleeps, and the loop ends on the first try after that row is
	 * deleted.
	 */
	public void lockAndWait(String lockId, String owner) throws SQLException,
			Exception {
		this.validateLock(lockId, owner);
		boolean isLock = false;
		while (!isLock) {
			isLock = this.lock(lockId, owner);
			if (!isLock) {
				log.debug("Object '" + lockId + "' already locked, owner '"
						+ owner
						+ "' is waiting...");
				Thread.sleep(2000l);
			}
		}
	}

	/**
	 * Deletes the row whose id equals lockId; errors are logged and then rethrown after the
	 * statement is closed.
	 */
	public synchronized void unlock(String lockId, String owner)
			throws SQLException,
			Exception {
		PreparedStatement stat = null;
		int res = -1;
		try {
			stat = dsConnection.getConnection().prepareStatement(
					JdbcLocking.deleteSqlQuery);
			stat.setString(1, lockId);
			res = stat.executeUpdate();
		} catch (Exception ex) {
			log.warn("Unable to delete row, reason : '" + ex + "'");
			log.debug("Unable to delete row", ex);
			throw ex;
		} finally {
			if (stat != null) {
				try {
					stat.close();
				} catch (Exception exIgnore) {
					IgnoredException.ignore(exIgnore);
				}
			}
			// Exactly one deleted row is committed; zero rows, as for an id that was not locked,
			// is rolled back.
			if (res == 1) {
				dsConnection.getConnection().commit();
			} else {
				dsConnection.getConnection().rollback();
			}
		}
	}

	/**
	 * Removes every lock row; a failing delete is rolled back inside the catch and rethrown.
	 */
	public synchronized void unlockAll() throws SQLException, Exception {
		PreparedStatement stat = null;
		int res = -1;
		stat = dsConnection.getConnection().prepareStatement(
				JdbcLocking.deleteAllSqlQuery);
		try {
			res = stat.executeUpdate();
		} catch (Exception ex) {
			log.warn("Unable to delete all rows, reason : '" + ex + "'");
			log.debug("Unable to delete all rows", ex);
			dsConnection.getConnection().rollback();
			throw ex;
		} finally {
			if (stat != null) {
				try {
					stat.close();
				} catch (Exception exIgnore) {
					IgnoredException.ignore(exIgnore);
				}
			}
		}
		// Zero deleted rows means there was nothing to remove, so the transaction is rolled back;
		// any positive count is committed.
		if (res == 0) {
			dsConnection.getConnection().rollback();
		} else {
			dsConnection.getConnection().commit();
		}
	}

	/**
	 * Returns one string per row in the form id,owner, for example "1,lock1"; an empty table gives
	 * an empty list.
	 */
	public synchronized List<String> retrieveAll() throws SQLException,
			Exception {
		this.checkIfTableExists();
		Vector<String> allLocks = new Vector<String>();
		PreparedStatement stat = null;
		ResultSet rs = null;
		stat = dsConnection.getConnection().prepareStatement(
				JdbcLocking.selectAllSqlQuery);
		try {
			boolean result = stat.execute();
			if (result) {
				rs = stat.getResultSet();
				while (rs.next()) {
					StringBuffer lock = new StringBuffer();
					lock.append(rs.getString(1));
					lock.append(",");
					lock.append(rs.getString(2));
					allLocks.add(lock.toString());
				}
			}
		} catch (Exception ex) {
			log.warn("Unable to retrieve all rows, reason : '" + ex + "'");
			log.debug("Unable to retrieve all rows", ex);
			throw ex;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception exIgnore) {
					IgnoredException.ignore(exIgnore);
				}
			}
			if (stat != null) {
				try {
					stat.close();
				} catch (Exception exIgnore) {
					IgnoredException.ignore(exIgnore);
				}
			}
		}
		return allLocks;
	}

	/**
	 * Probes the table with a SELECT; if that fails, rolls back the failed statement and tries
	 * CREATE TABLE. A SQLException from the create is taken to mean the table already exists and
	 * is only logged.
	 */
	public synchronized void checkIfTableExists() throws SQLException,
			Exception {
		Statement stat = null;
		int res = -1;
		try {
			stat = dsConnection.getConnection().createStatement();
			stat.executeQuery(JdbcLocking.selectSqlQuery);
		} catch (Exception ex) {
			// Table check failed, try to create it
			log.warn("VMO_Lock table check failed. Will try to recreate it anyway",
					ex);
			stat.close();
			try {
				dsConnection.getConnection().rollback();
			} catch (Exception exIgnore) {
				IgnoredException.ignore(exIgnore);
			}
			stat = dsConnection.getConnection().createStatement();
			try {
				res = stat.executeUpdate(JdbcLocking.createSqlQuery);
				// DDL reports 0 from executeUpdate, so 0 counts as success; any other count is
				// raised as IllegalArgumentException.
				if (res == 0) {
					log.debug("'VMO_Lock' table created successfully");
				} else {
					throw new IllegalArgumentException(
							"'VMO_Lock' table creation failed");
				}
			} catch (SQLException e) {
				// Table already exists
				log.warn("VMO_Lock table already exists - no need to recreate",
						e);
			}
		} finally {
			if (stat != null) {
				try {
					stat.close();
				} catch (Exception exIgnore) {
					IgnoredException.ignore(exIgnore);
				}
			}
			// res is 0 only after a successful create, which is committed; when the probe
			// succeeded or the create failed, res stays -1 and the connection is rolled back.
			if (res == 0) {
				dsConnection.getConnection().commit();
			} else {
				dsConnection.getConnection().rollback();
			}
		}

	}

}
