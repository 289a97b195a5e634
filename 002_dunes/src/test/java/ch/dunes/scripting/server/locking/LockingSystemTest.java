/*
 * Checks against a real database that a lock held by one owner is refused to a second owner until
 * the first unlocks it, and that retrieveAll lists a held lock as "id,owner".
 */
package ch.dunes.scripting.server.locking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;

/**
 * Runs against the database the shipped datasource settings name (PostgreSQL on localhost).
 */
public class LockingSystemTest {

	@Test
	public void aLockIsRefusedToOthersUntilItIsReleased() throws Exception {
		// A random id keeps this test apart from locks that other runs leave behind.
		String lockId = "test-" + UUID.randomUUID();
		assertTrue(LockingSystem.lock(lockId, "first"));
		try {
			assertFalse(LockingSystem.lock(lockId, "second"));
			assertTrue(LockingSystem.retrieveAll().contains(lockId + ",first"));
		} finally {
			// The finally block unlocks even when an assertion fails, so the row is not left
			// locked.
			LockingSystem.unlock(lockId, "first");
		}
		assertFalse(LockingSystem.retrieveAll().contains(lockId + ",first"));
		assertTrue(LockingSystem.lock(lockId, "second"));
		LockingSystem.unlock(lockId, "second");
	}
}
