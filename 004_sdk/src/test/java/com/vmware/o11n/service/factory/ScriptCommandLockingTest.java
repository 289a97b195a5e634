package com.vmware.o11n.service.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.dunes.locking.LockingInfo;
import ch.dunes.model.client.VSOClientFactoryClient;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.NotAuthorizedException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The local commands of scripts, which run only where the system property allows them, and, signed
 * in as two users (the shipped one and "editor"), the edit locks the clients take and the runs and
 * inputs that are their own user's.
 */
public class ScriptCommandLockingTest {

	private static final String ALLOW = "com.vmware.js.allow-local-process";
	private static final String EDITOR = "editor";
	/** debugwait/AskUser: asks for "answer", of the group "group" when one is given */
	private static final String ASK_USER = "b2d4c6e8-0a05-4a5b-9c7d-000000000002";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		File users = tmp.newFile("users.properties");
		Files.write(users.toPath(), (new String(Files.readAllBytes(new File("../server/conf/users.properties").toPath()),
				StandardCharsets.ISO_8859_1) + "\n" + EDITOR + "=" + EDITOR + "\n").getBytes(StandardCharsets.ISO_8859_1));
		System.setProperty("o11n.users.file", users.getPath());
		RunningServer.start();
	}

	@AfterClass
	public static void stop() {
		RunningServer.stop();
	}

	/** also a command that writes much to its error output ends, whether its output is kept or logged */
	@Test(timeout = 60000)
	public void commandRunsOnlyWhenTheSystemPropertyAllowsIt() throws Exception {
		String script = "var echo = System.exec('echo hi'); var cat = new Command(['cat']); cat.input = 'piped';"
				+ "var loud = new Command(['sh', '-c', 'head -c 200000 /dev/zero >&2; echo loud']);"
				+ "try { result = echo.execute(true) + ' ' + echo.output + cat.execute(true) + ' ' + cat.output"
				+ " + loud.execute(true) + ' ' + loud.output + loud.executeAndLog(log) + ' ' + loud.output; }"
				+ "catch (e) { result = String(e).indexOf(\"'" + ALLOW + "' to true\") >= 0 ? 'refused' : 'failed: ' + e; }";
		String log = new File(tmp.getRoot(), "loud.log").getPath();
		assertEquals("refused", ScriptServerObjectsTest.run(script, "log", log));
		System.setProperty(ALLOW, "true");
		try {
			assertEquals("0 hi\n0 piped0 loud\n0 loud\n", ScriptServerObjectsTest.run(script, "log", log));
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
		String key = UUID.randomUUID().toString();
		VSOClientFactoryClient admin = RunningServer.connect();
		VSOClientFactoryClient editor = RunningServer.connect(EDITOR, EDITOR);
		try {
			LockingInfo lock = admin.tryLockRemote(key, "policy-1", "Heartbeat", "editing");
			assertNotNull(lock);
			assertTrue(editor.hasLockRemote(key));
			assertNull(editor.tryLockRemote(key, "policy-1", "Heartbeat", "editing"));
			assertEquals("false", ScriptServerObjectsTest.run("result = String(LockingSystem.lock(key, 'script'))", "key", key));
			assertEquals("Locked by " + RunningServer.user + ": editing", editor.getLockDescriptionRemote(key));
			assertTrue(Arrays.stream(editor.getAllLockingInfo()).anyMatch(info -> key.equals(info.getLockingKey())
					&& "Heartbeat".equals(info.getObjectName())));

			admin.unlockRemote(lock);
			assertFalse(editor.hasLockRemote(key));
			editor.unlockRemote(editor.tryLockRemote(key, "policy-1", "Heartbeat", "editing"));
		} finally {
			admin.disconnect();
			editor.disconnect();
		}
	}

	/**
	 * The run of one user and the input it waits on are hidden from the other, who may neither
	 * answer nor cancel it; its own user does both. An input that names the other (as its group)
	 * is also his: he sees and answers it, while the run stays hidden from him.
	 */
	@Test
	public void runsAndInputsAreTheirOwnUsers() throws Exception {
		VSOClientFactoryClient admin = RunningServer.connect();
		VSOClientFactoryClient editor = RunningServer.connect(EDITOR, EDITOR);
		try {
			String id = admin.executeWorkflow(ASK_USER, null, new ArrayList<WorkflowTokenAttribute>(), null).getId();
			assertEquals("waiting", RunningServer.awaitEnd(admin, id));
			WorkflowInput input = admin.getWorkflowInputForWorkflowTokenId(id);
			assertNotNull(input);
			assertNull(editor.getWorkflowTokenForId(id));
			assertTrue(editor.getAllWorkflowInputs().isEmpty());
			try {
				editor.answerWorkflowInput(input.getId(), Collections.emptyList());
				fail("another user's input answered");
			} catch (NotAuthorizedException e) {
				// refused
			}
			try {
				editor.cancelWorkflow(id, null);
				fail("another user's run canceled");
			} catch (NotAuthorizedException e) {
				// refused
			}
			assertTrue(admin.getAllWorkflowInputs().stream().anyMatch(own -> id.equals(((WorkflowInput) own).getWorkflowTokenId())));
			admin.cancelWorkflow(id, null);
			assertEquals("canceled", RunningServer.awaitEnd(admin, id));

			WorkflowTokenAttribute group = new WorkflowTokenAttribute("group", "string");
			group.setValue("cn=" + EDITOR);
			String named = admin.executeWorkflow(ASK_USER, null, new ArrayList<WorkflowTokenAttribute>(Arrays.asList(group)), null).getId();
			assertEquals("waiting", RunningServer.awaitEnd(admin, named));
			assertNull(editor.getWorkflowTokenForId(named));
			WorkflowInput asked = (WorkflowInput) editor.getAllWorkflowInputs().iterator().next();
			assertEquals(named, asked.getWorkflowTokenId());
			WorkflowTokenAttribute answer = new WorkflowTokenAttribute("answer", "string");
			answer.setValue(EDITOR);
			editor.answerWorkflowInput(asked.getId(), Arrays.asList(answer));
			RunningServer.await(admin, named, "completed");
			assertEquals("Got " + EDITOR, RunningServer.attribute(admin, named, "reply"));
		} finally {
			admin.disconnect();
			editor.disconnect();
		}
	}
}
