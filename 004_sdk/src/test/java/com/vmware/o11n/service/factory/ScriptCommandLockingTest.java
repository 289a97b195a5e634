/*
 * Checks, on one server started for the whole class, that Command objects in scripts run only
 * while the allow property is "true", and that an edit lock taken by one client blocks a second
 * client and scripts until it is released. Before the server starts, the class writes a users file
 * made of the shipped entries plus an editor entry, and points o11n.users.file at it.
 * RunningServer.start reads that property, and stop clears it with the other server properties.
 * Scripts run through ScriptServerObjectsTest.run, which returns their result variable.
 */
package com.vmware.o11n.service.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.dunes.locking.LockingInfo;
import ch.dunes.model.client.VSOClientFactoryClient;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.IUserToken;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The local commands of scripts, which run only where the system property allows them, and the
 * edit locks the clients take, signed in as two users (the shipped one and "editor").
 */
public class ScriptCommandLockingTest {

	private static final String ALLOW = "com.vmware.js.allow-local-process";
	private static final String EDITOR = "editor";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		// The copy is read and written as ISO-8859-1, the encoding Properties.load uses for
		// streams, so the shipped bytes come through unchanged. The leading line break keeps the
		// editor entry on its own line even when the shipped file does not end in one.
		File users = tmp.newFile("users.properties");
		Files.write(users.toPath(), (new String(Files.readAllBytes(new File("../server/conf/users.properties").toPath()),
				StandardCharsets.ISO_8859_1) + "\n" + EDITOR + "=" + EDITOR + "\n").getBytes(StandardCharsets.ISO_8859_1));
		// Must be set before RunningServer.start, which falls back to the shipped users file only
		// when this property is absent.
		System.setProperty("o11n.users.file", users.getPath());
		RunningServer.start();
	}

	@AfterClass
	public static void stop() {
		RunningServer.stop();
	}

	@Test
	public void commandRunsOnlyWhenTheSystemPropertyAllowsIt() throws Exception {
		// Each half of the result is the exit code, a space, then the output. With the property
		// set, echo gives "0 hi\n" and cat gives back its piped input as "0 piped". When the
		// property is not set, an error naming the property is turned into "refused". Any other
		// error becomes "failed: " plus its text, so the assertion shows it.
		String script = "var echo = System.exec('echo hi'); var cat = new Command(['cat']); cat.input = 'piped';"
				+ "try { result = echo.execute(true) + ' ' + echo.output + cat.execute(true) + ' ' + cat.output; }"
				+ "catch (e) { result = String(e).indexOf(\"'" + ALLOW + "' to true\") >= 0 ? 'refused' : 'failed: ' + e; }";
		assertEquals("refused", ScriptServerObjectsTest.run(script));
		// The same running server gives the other result once the property is set. It is cleared
		// in finally so later tests in the JVM see it unset.
		System.setProperty(ALLOW, "true");
		try {
			assertEquals("0 hi\n0 piped", ScriptServerObjectsTest.run(script));
		} finally {
			System.clearProperty(ALLOW);
		}
	}

	/**
	 * A key locked by one user is refused to the other (and to scripts: the same locks) until
	 * unlocked.
	 */
	@Test
	public void editLockIsRefusedToAnotherUserUntilUnlocked() throws Exception {
		// A random key, so no lock left over from another test can match it.
		String key = UUID.randomUUID().toString();
		VSOClientFactoryClient admin = RunningServer.connect();
		VSOClientFactoryClient editor = new VSOClientFactoryClient();
		// editor/editor is the entry appended to the users file in start.
		editor.connect("localhost:" + RunningServer.port, (IUserToken) new UserToken(EDITOR, EDITOR));
		try {
			LockingInfo lock = admin.tryLockRemote(key, "policy-1", "Heartbeat", "editing");
			assertNotNull(lock);
			assertTrue(editor.hasLockRemote(key));
			// The client is refused with null, not an exception, while the admin holds the key.
			assertNull(editor.tryLockRemote(key, "policy-1", "Heartbeat", "editing"));
			// Scripts get false for the same key, so they see the same locks as the clients; the
			// key reaches the script as a string input.
			assertEquals("false", ScriptServerObjectsTest.run("result = String(LockingSystem.lock(key, 'script'))", "key", key));
			assertEquals("Locked by " + RunningServer.user + ": editing", editor.getLockDescriptionRemote(key));
			assertTrue(Arrays.stream(editor.getAllLockingInfo()).anyMatch(info -> key.equals(info.getLockingKey())
					&& "Heartbeat".equals(info.getObjectName())));

			admin.unlockRemote(lock);
			assertFalse(editor.hasLockRemote(key));
			// The editor can now take the key itself. Unlocking it at once leaves the key free.
			editor.unlockRemote(editor.tryLockRemote(key, "policy-1", "Heartbeat", "editing"));
		} finally {
			// Both sessions are closed in finally, so a failed assertion leaves no open
			// connection.
			admin.disconnect();
			editor.disconnect();
		}
	}
}
