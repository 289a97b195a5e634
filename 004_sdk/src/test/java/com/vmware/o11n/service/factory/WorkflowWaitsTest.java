/*
 * Tests how runs wait on the running server and how those waits end. The setup writes a small
 * plug-in archive into a temporary folder, starts the server with it, and opens one client that
 * every test shares. Tests start workflows that wait on a user answer, a timer, the plug-in's
 * trigger or a custom event, then poll their states through await. Scripts go through the launcher
 * with the same "key" input, so a script sending an event and one waiting for it meet on the same
 * key. Runs left waiting are answered or canceled so later tests see only their own open inputs.
 */
package com.vmware.o11n.service.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.VSOClientFactoryClient;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.scripting.common.ScriptProperty;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.TimeHelper;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.PluginArchive;

import com.vmware.o11n.service.script.IScriptLauncher;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 6: runs on the running server waiting on a user interaction answered by a client, a timer, a
 * plug-in trigger and a custom event; waits past their time-out.
 */
public class WorkflowWaitsTest {

	/** debugwait/AskUser: asks for "answer" until "deadline" (a Date, optional), outputs "Got " + answer */
	private static final String ASK_USER = "b2d4c6e8-0a05-4a5b-9c7d-000000000002";
	/** debugwait/WaitTimer: waits "delay" ms on a timer, outputs done = "woken" */
	private static final String WAIT_TIMER = "b2d4c6e8-0a05-4a5b-9c7d-000000000003";
	/** debugwait/WaitTrigger: waits on a trigger of plug-in "plugin" ("timeout" ms, 0: none), outputs done = "triggered" */
	private static final String WAIT_TRIGGER = "b2d4c6e8-0a05-4a5b-9c7d-000000000004";

	/** a plug-in that fires each watcher it is given, as soon as it is given it */
	private static final String VSO_XML = "<module name='waittest' version='1.0' build-number='1' display-name='Wait test'>\n"
			+ "  <datasource name='main-datasource' adaptor-class='testplugin.WaitAdaptor'/>\n"
			+ "</module>\n";

	/**
	 * Each entry pairs a class's simple name with its source. The adaptor keeps the publisher the
	 * server hands it, and addWatcher pushes that watcher's event from a new thread. The trigger
	 * therefore fires right after it is registered, without holding up the server's call.
	 */
	private static final String[][] SOURCES = { { "WaitAdaptor", "package testplugin;\n"
			+ "import ch.dunes.vso.sdk.api.*;\n"
			+ "public class WaitAdaptor implements IPluginAdaptor {\n"
			+ "  private IPluginPublisher publisher;\n"
			+ "  public void setPluginName(String pluginName) {}\n"
			+ "  public void setPluginPublisher(IPluginPublisher pluginPublisher) { publisher = pluginPublisher; }\n"
			+ "  public IPluginFactory createPluginFactory(String sessionId, String username, String password, IPluginNotificationHandler handler) { return null; }\n"
			+ "  public void uninstallPluginFactory(IPluginFactory factory) {}\n"
			+ "  public void installLicenses(PluginLicense[] licenses) {}\n"
			+ "  public void registerEventPublisher(String type, String id, IPluginEventPublisher publisher) {}\n"
			+ "  public void unregisterEventPublisher(String type, String id, IPluginEventPublisher publisher) {}\n"
			+ "  public void addWatcher(PluginWatcher watcher) { new Thread(() -> publisher.pushWatcherEvent(watcher.getId())).start(); }\n"
			+ "  public void removeWatcher(String watcherId) {}\n"
			+ "}\n" } };

	/**
	 * As a class rule the folder exists before start runs and is removed after stop.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Stays null if start fails before connecting, which is why stop checks it.
	 */
	private static VSOClientFactoryClient client;

	@BeforeClass
	public static void start() throws Exception {
		File dar = new File(tmp.getRoot(), "waittest.dar");
		// The archive is written from the descriptor and the sources, with a fresh "build" folder
		// under the same temporary root.
		PluginArchive.write(dar, VSO_XML, SOURCES, tmp.newFolder("build"));
		// Starting with the archive installs the plug-in named "waittest", the name the trigger
		// test passes as its "plugin" input.
		RunningServer.start(dar);
		client = RunningServer.connect();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (client != null) {
			client.disconnect();
		}
		RunningServer.stop();
	}

	@Test
	public void userInteractionAnsweredByTheClientCompletesTheRun() throws Exception {
		// No deadline is given, so the run waits until it is answered.
		String id = client.executeWorkflow(ASK_USER, null, new ArrayList<WorkflowTokenAttribute>(), null).getId();
		// The input is only looked up once the run is waiting, before which there may be no input
		// to fetch.
		await(id, "waiting");
		WorkflowInput input = client.getWorkflowInputForWorkflowTokenId(id);
		assertNotNull("no input for the waiting run", input);
		assertEquals(WorkflowInput.STATE_WAITING, input.getState());

		// The answer "yes" must come back as the output "Got yes".
		client.answerWorkflowInput(input.getId(), Collections.singletonList(attribute("answer", "string", "yes")));
		await(id, "completed");
		assertEquals("Got yes", RunningServer.attribute(client, id, "reply"));
	}

	/**
	 * Runs of a workflow listed with the inputs they wait on; a finished run deleted, a waiting one
	 * not.
	 */
	@Test
	public void runsOfAWorkflowAreListedAndAFinishedOneIsDeleted() throws Exception {
		String answered = client.executeWorkflow(ASK_USER, null, new ArrayList<WorkflowTokenAttribute>(), null).getId();
		String waiting = client.executeWorkflow(ASK_USER, null, new ArrayList<WorkflowTokenAttribute>(), null).getId();
		await(answered, "waiting");
		await(waiting, "waiting");
		List<String> asking = new ArrayList<String>();
		for (Object input : client.getAllWorkflowInputsForWorkflowId(ASK_USER)) {
			asking.add(((WorkflowInput) input).getWorkflowTokenId());
		}
		// containsAll rather than equality, since other tests' runs of AskUser can also be listed.
		assertTrue(asking.containsAll(Arrays.asList(answered, waiting)));
		WorkflowInput input = client.getWorkflowInputForWorkflowTokenId(answered);
		assertTrue(client.canAnswer(client.getVSOUser(), input));
		client.answerWorkflowInput(input.getId(), Collections.singletonList(attribute("answer", "string", "yes")));
		await(answered, "completed");
		List<String> open = tokenIds(client.getWorkflowInputs(100));
		assertTrue(open.contains(waiting) && !open.contains(answered));

		List<String> runs = tokenIds(client.getWorkflowTokensForRootWorkflowId(ASK_USER));
		assertTrue(runs.containsAll(Arrays.asList(answered, waiting)));
		try {
			// A run still waiting on its input must be refused with this message.
			client.deleteWorkflowToken(client.getWorkflowTokenForId(waiting));
			fail("a waiting run deleted");
		} catch (DunesServerException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("only a finished run can be deleted"));
		}
		// The bulk delete removes only finished runs: answered is gone and getWorkflowTokenForId
		// returns null for it, while waiting stays.
		client.deleteCompletedWorkflowTokensForRootWorkflowId(ASK_USER);
		runs = tokenIds(client.getWorkflowTokensForRootWorkflowId(ASK_USER));
		assertTrue(runs.contains(waiting) && !runs.contains(answered));
		assertNull(client.getWorkflowTokenForId(answered));
		// The still-waiting run is canceled so it does not stay open for the rest of the class.
		client.cancelWorkflow(client.getWorkflowTokenForId(waiting), null);
	}

	/**
	 * Maps inputs to the id of the run they belong to and runs to their own id; any other object
	 * fails the WorkflowToken cast.
	 */
	private static List<String> tokenIds(Collection<?> objects) {
		List<String> ids = new ArrayList<String>();
		for (Object object : objects) {
			ids.add(object instanceof WorkflowInput ? ((WorkflowInput) object).getWorkflowTokenId() : ((WorkflowToken) object).getId());
		}
		return ids;
	}

	@Test
	public void timerWakesTheRunWhenItFires() throws Exception {
		// The delay is the string "1000" typed as a number.
		String id = client.executeWorkflow(WAIT_TIMER, null, Collections.singletonList(attribute("delay", "number", "1000")), null).getId();
		// Waiting for "waiting-signal" first shows the run really stopped on the timer before
		// completing.
		await(id, "waiting-signal");
		await(id, "completed");
		assertEquals("woken", RunningServer.attribute(client, id, "done"));
	}

	@Test
	public void pluginTriggerResumesTheRunWhenThePluginFiresIt() throws Exception {
		List<WorkflowTokenAttribute> inputs = new ArrayList<WorkflowTokenAttribute>();
		inputs.add(attribute("plugin", "string", "waittest"));
		// A timeout of 0 means the trigger waits with no time limit. No "waiting-signal" state is
		// awaited, because the adaptor fires at once and the run may finish before that state is
		// seen.
		inputs.add(attribute("timeout", "number", "0"));
		String id = client.executeWorkflow(WAIT_TRIGGER, null, inputs, null).getId();
		await(id, "completed");
		assertEquals("triggered", RunningServer.attribute(client, id, "done"));
	}

	@Test
	public void scriptWaitingOnACustomEventGetsTheOneAnotherScriptSends() throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			// The waiter blocks for up to ten seconds in its own thread, so this thread can keep
			// sending.
			Future<ScriptProperty[]> waiting = executor.submit(() -> script(
					"var trigger = System.waitCustomEventUntil(key, 'internal', new Date(new Date().getTime() + 10000));"
							+ " received = String(trigger != null);"));
			// the waiter listens once its script runs: send until it has heard
			for (int i = 0; i < 50 && !waiting.isDone(); i++) {
				// Sends go out every 200 ms, up to 50 times, which is about the waiter's ten
				// seconds. An event sent before the waiter listens is missed, so the loop repeats
				// until the waiting script finishes.
				script("System.sendCustomEvent(key);");
				Thread.sleep(200);
			}
			// The waiter should already be done here; one more second is allowed before get times
			// out.
			assertEquals("true", waiting.get(1, TimeUnit.SECONDS)[0].getValue());
		} finally {
			// shutdownNow interrupts the waiter if it is still blocked, so a failed test does not
			// leave it running.
			executor.shutdownNow();
		}
	}

	/**
	 * The server looks for user interactions and plug-in triggers past their time-out every 10 s:
	 * their runs fail. A script's wait for a custom event ends with no event.
	 */
	@Test
	public void waitsPastTheirTimeOutEnd() throws Exception {
		// A deadline 300 ms ahead, written as a string through TimeHelper for the Date input.
		String deadline = TimeHelper.stringFromDate(new Date(System.currentTimeMillis() + 300));
		String asking = client.executeWorkflow(ASK_USER, null, Collections.singletonList(attribute("deadline", "Date", deadline)), null).getId();
		List<WorkflowTokenAttribute> inputs = new ArrayList<WorkflowTokenAttribute>();
		// No plug-in has this name, so the trigger never fires and only its 300 ms timeout can end
		// the wait.
		inputs.add(attribute("plugin", "string", "nosuchplugin"));
		inputs.add(attribute("timeout", "number", "300"));
		String watching = client.executeWorkflow(WAIT_TRIGGER, null, inputs, null).getId();

		// Nobody sends during these 300 ms, so the wait ends with a null trigger and "false".
		assertEquals("false", script("var trigger = System.waitCustomEventUntil(key, 'internal', new Date(new Date().getTime() + 300));"
				+ " received = String(trigger != null);")[0].getValue());
		for (String id : new String[] { asking, watching }) {
			await(id, "failed");
			// Both runs must fail with the same error, whether they waited on a user answer or on
			// a trigger.
			assertEquals("Timeout on signal", client.getWorkflowTokenForId(id).getException());
		}
	}

	/**
	 * Every script gets "key" = "waits-test" and hands back only its "received" variable.
	 */
	private static ScriptProperty[] script(String code) throws Exception {
		ScriptProperty key = new ScriptProperty("key", "string");
		key.setValue("waits-test");
		return Bootstrap.getBean(IScriptLauncher.class).executeScript(Bootstrap.getBean("repository", IVSOFactory.class),
				new UserToken(RunningServer.user, RunningServer.password), code, new ScriptProperty[] { key },
				new String[] { "received" });
	}

	/**
	 * The value is always set as a string, including numbers and dates.
	 */
	private static WorkflowTokenAttribute attribute(String name, String type, String value) {
		WorkflowTokenAttribute attribute = new WorkflowTokenAttribute(name, type);
		attribute.setValue(value);
		return attribute;
	}

	/**
	 * Polls through the shared client until the run reaches the given state.
	 */
	private static void await(String tokenId, String state) throws Exception {
		RunningServer.await(client, tokenId, state);
	}
}
