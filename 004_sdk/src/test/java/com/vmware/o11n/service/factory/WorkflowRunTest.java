package com.vmware.o11n.service.factory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.client.VSOClientFactoryClient;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleContent;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.ognl.DunesActionCall;
import ch.dunes.model.ognl.DunesActionCall_ognl;
import ch.dunes.scripting.common.ScriptProperty;
import ch.dunes.scripting.server.util.DunesActionCall_ognlServer;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;

import com.vmware.o11n.model.workflow.WorkflowExecution;
import com.vmware.o11n.model.workflow.WorkflowExecution.State;
import com.vmware.o11n.model.workflow.WorkflowExecutionBuilder;
import com.vmware.o11n.model.workflow.WorkflowExecutionException;
import com.vmware.o11n.service.script.IScriptLauncher;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import ognl.OgnlRuntime;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs from a remote client. Job 2: a run of run/Pipeline, its state and outputs, and the branches
 * the engine takes on its way. Job 3: actions of com.example.run called from run/Actions' script,
 * directly and asynchronously, and from the OGNL validator of its input; a client's OGNL action
 * call; scripts and functions run by the script launcher. Nested workflows: run/Nested waits on the
 * runs it starts side by side.
 */
public class WorkflowRunTest {

	/**
	 * run/Pipeline: items (Array/string), n (number) -&gt; trail, size, lengths (the foreach over
	 * the items with run/Length), doubled (the link to run/Double)
	 */
	private static final String PIPELINE = "5a7e0c31-0001-4f2a-9b1e-000000000001";
	/** run/Actions: text (at most five characters, checked by isShort) -&gt; shouted, asyncShouted */
	private static final String ACTIONS = "5a7e0c31-0004-4f2a-9b1e-000000000004";
	/** run/Nested: n, item -&gt; doubled (run/Double), length (run/Length), run as nested workflows */
	private static final String NESTED = "5a7e0c31-0026-4f2a-9b1e-000000000026";
	/** run/Edited: n -&gt; result, by the action com.example.edited/scale */
	private static final String EDITED = "5a7e0c31-0022-4f2a-9b1e-000000000022";
	/** run/Double: n -&gt; result = n * 2 */
	private static final String DOUBLE = "5a7e0c31-0003-4f2a-9b1e-000000000003";

	private static VSOClientFactoryClient client;

	@BeforeClass
	public static void start() throws Exception {
		RunningServer.start();
		client = RunningServer.connect();
	}

	@AfterClass
	public static void stop() throws Exception {
		client.disconnect();
		RunningServer.stop();
	}

	private static WorkflowExecution pipeline(double n, String... items) throws Exception {
		return new WorkflowExecutionBuilder(client, PIPELINE).addInput("items", "Array/string", items)
				.addInput("n", "number", Double.valueOf(n)).build().execute().waitUntilEnd(20000);
	}

	/** decision true, custom condition true, switch, foreach over two items, link */
	@Test
	public void runGoesThroughEveryKindOfItemAndReturnsItsOutputs() throws Exception {
		WorkflowExecution run = pipeline(12, "ab", "cde");
		assertEquals(State.COMPLETED, run.getGlobalState());
		assertEquals("start,big", run.getOutputValueFor("trail"));
		assertEquals("many", run.getOutputValueFor("size"));
		assertArrayEquals(new Object[] { 2.0, 3.0 }, (Object[]) run.getOutputValueFor("lengths"));
		assertEquals(24.0, run.getOutputValueFor("doubled"));
		try {
			run.getWorkflowVariableValueFor("noSuchVariable");
			fail("no such variable");
		} catch (WorkflowExecutionException e) {
			// expected
		}
	}

	/** decision false, custom condition false, and a foreach over no item goes on past the loop */
	@Test
	public void falseBranchesAndAForeachOverAnEmptyArray() throws Exception {
		WorkflowExecution run = pipeline(5);
		assertEquals(State.COMPLETED, run.getGlobalState());
		assertEquals("start,small", run.getOutputValueFor("trail"));
		assertEquals("none", run.getOutputValueFor("size"));
		Object[] lengths = (Object[]) run.getOutputValueFor("lengths");
		assertTrue(lengths == null || lengths.length == 0);
		assertEquals(10.0, run.getOutputValueFor("doubled"));
	}

	/** the exception of a task goes to its catch item, then to an end that fails the run */
	@Test
	public void exceptionPathFailsTheRunWithTheError() throws Exception {
		WorkflowExecution run = pipeline(-1, "ab");
		assertEquals(State.FAILED, run.getGlobalState());
		assertEquals("n must not be negative: -1", run.getErrorMessage());
		assertEquals("start,failed: n must not be negative: -1", run.getOutputValueFor("trail"));
	}

	/**
	 * the nested runs' outputs come back once both have ended (the engine looks every 5 s); the
	 * run deleted, they are no longer its sub-runs
	 */
	@Test
	public void nestedWorkflowsEndTheItemWithTheirOutputs() throws Exception {
		WorkflowExecution run = new WorkflowExecutionBuilder(client, NESTED).addInput("n", "number", Double.valueOf(4))
				.addInput("item", "string", "abc").build().execute().waitUntilEnd(30000);
		assertEquals(State.COMPLETED, run.getGlobalState());
		assertEquals(8.0, run.getOutputValueFor("doubled"));
		assertEquals(3.0, run.getOutputValueFor("length"));
		assertEquals(2, client.getWorkflowTokensForParentWorkflowTokenId(run.getTokenID()).size());
		client.deleteWorkflowToken(client.getWorkflowTokenForId(run.getTokenID()));
		assertTrue(client.getWorkflowTokensForParentWorkflowTokenId(run.getTokenID()).isEmpty());
	}

	/** without an item, run/Length fails: so does the run, with its error */
	@Test
	public void failedNestedWorkflowFailsTheRun() throws Exception {
		WorkflowExecution run = new WorkflowExecutionBuilder(client, NESTED).addInput("n", "number", Double.valueOf(4)).build()
				.execute().waitUntilEnd(30000);
		assertEquals(State.FAILED, run.getGlobalState());
		assertTrue(run.getErrorMessage(), run.getErrorMessage().contains("Cannot read property \"length\" from null"));
	}

	private static WorkflowExecution actions(String text) throws Exception {
		return new WorkflowExecutionBuilder(client, ACTIONS).addInput("text", "string", text).build().execute().waitUntilEnd(20000);
	}

	@Test
	public void workflowCallsActionsDirectlyAndAsynchronously() throws Exception {
		WorkflowExecution run = actions("hey");
		assertEquals(State.COMPLETED, run.getGlobalState());
		assertEquals("HEY!", run.getOutputValueFor("shouted"));
		assertEquals("HEY?!", run.getOutputValueFor("asyncShouted"));
	}

	/** the input's validator calls isShort through the server's OGNL action call: false fails the run */
	@Test
	public void ognlActionCallValidatesTheInputOnTheServer() throws Exception {
		WorkflowExecution run = actions("too long");
		assertEquals(State.FAILED, run.getGlobalState());
		assertEquals("Validation error", run.getErrorMessage());
		assertTrue(OgnlRuntime.getMethodAccessor(DunesActionCall.class) instanceof DunesActionCall_ognlServer);
	}

	/**
	 * Job 17: an action made by the client, called from a workflow, changed (a new version), reverted
	 * to its first version, deleted and restored.
	 */
	@Test
	public void actionMadeThroughTheRepositoryIsCalledChangedRevertedDeletedAndRestored() throws Exception {
		ScriptModule action = new ScriptModule(null, null);
		action.setName("scale");
		action.setResultType("number");
		action.setVersion("1.0.0");
		action.setScriptModuleCategoryId("com.example.edited");
		action.setParameters(Collections.singletonList(new ScriptModuleParameter("a", "number")));
		ScriptModuleContent content = new ScriptModuleContent((String) null);
		content.setScript("return a * 3;");
		action.setDunesObjectContent(content);
		VersionHistory history = new VersionHistory((String) null);
		VersionHistoryItem first = new VersionHistoryItem("1.0.0", "first", RunningServer.user);
		first.setElementContent(action.getVersionContent());
		history.addVersionHistoryItem(first);
		action = client.insertNewScriptModule(action, content, history);
		assertEquals(12.0, edited(4), 0);

		action.getParameters(); // loads them: a save of an action whose parameters were never read empties them
		action.getScriptModuleContent().setScript("return a * 4;");
		VersionableHelper.incrementVersion(client, action, "times four", RunningServer.user, VersionHistory.Part.Minor);
		assertEquals(16.0, edited(4), 0);

		client.revertScriptModuleToVersion(action, "1.0.0");
		assertEquals(12.0, edited(4), 0);

		client.deleteScriptModule(client.getScriptModule("com.example.edited", "scale"));
		assertTrue(Double.isNaN(edited(4)));
		VersionHistory deleted = client.findDeletedVersionHistoriesByType("ScriptModule").iterator().next();
		client.restoreScriptModuleFromVersionHistory(deleted.getId());
		assertEquals(12.0, edited(4), 0);
	}

	/** the next run of a workflow reverted to an earlier version of its history runs that version */
	@Test
	public void workflowRevertedToAnEarlierVersionRunsIt() throws Exception {
		String xml = new String(Files.readAllBytes(new File(RunningServer.content, "run/Double.workflow").toPath()), StandardCharsets.UTF_8);
		VersionHistory history = new VersionHistory((String) null);
		history.setDunesObjectId(DOUBLE);
		for (String[] version : new String[][] { { "0.9.0", xml.replace("n * 2", "n * 5") }, { "1.0.0", xml } }) {
			VersionHistoryItem item = new VersionHistoryItem(version[0], "", RunningServer.user);
			item.setElementContent(version[1]);
			history.addVersionHistoryItem(item);
		}
		client.insertVersionHistory(history);
		assertEquals(6.0, doubled(3), 0);
		try {
			client.getWorkflowForId(DOUBLE).saveContent();
			fail("a workflow's content was saved through the repository");
		} catch (DunesServerException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("cannot be modified"));
		}
		client.revertWorkflowToVersion(client.getWorkflowForId(DOUBLE), "0.9.0");
		try {
			assertEquals(15.0, doubled(3), 0);
		} finally {
			client.revertWorkflowToVersion(client.getWorkflowForId(DOUBLE), "1.0.0");
		}
	}

	private static double doubled(double n) throws Exception {
		return ((Number) new WorkflowExecutionBuilder(client, DOUBLE).addInput("n", "number", Double.valueOf(n)).build().execute()
				.waitUntilEnd(10000).getOutputValueFor("result")).doubleValue();
	}

	/** @return the result of run/Edited for n, NaN when the run fails */
	private static double edited(double n) throws Exception {
		WorkflowExecution run = new WorkflowExecutionBuilder(client, EDITED).addInput("n", "number", Double.valueOf(n)).build()
				.execute().waitUntilEnd(10000);
		return run.getGlobalState() == State.COMPLETED ? ((Number) run.getOutputValueFor("result")).doubleValue() : Double.NaN;
	}

	/** a client's OGNL action call runs the action on the server; an unknown action is refused */
	@Test
	public void clientsOgnlActionCallRunsTheActionOnTheServer() throws Exception {
		Map<String, Object> context = Collections.singletonMap("__vsoFactory", client);
		DunesActionCall shout = new DunesActionCall(client.getScriptModule("com.example.run", "shout"));
		assertEquals("HI!", new DunesActionCall_ognl().callMethod(context, shout, "call", new Object[] { "hi" }));

		try {
			client.executeServerAction("com.example.run", "whisper", new StringRepresentation[0], -1, false);
			fail("an action the module lacks was run");
		} catch (DunesServerException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("No action 'whisper'"));
		}
	}

	@Test
	public void launcherRunsAnActionsScriptAsAFunctionAndReportsScriptErrors() throws Exception {
		IScriptLauncher launcher = Bootstrap.getBean(IScriptLauncher.class);
		IVSOFactory repository = Bootstrap.getBean("repository", IVSOFactory.class);
		UserToken user = new UserToken(RunningServer.user, RunningServer.password);
		ScriptProperty text = new ScriptProperty("text", "string");
		text.setValue("hi");
		ScriptProperty[] outputs = launcher.executeFunction(repository, user, "return System.getModule('com.example.run').shout(text) + '?';",
				new ScriptProperty[] { text }, new String[] { "_retVal" }, "_f", "com.example.run/test", null);
		assertEquals("HI!?", outputs[0].getValue());

		try {
			launcher.executeScript(repository, user, "throw 'no way';", null, null);
			fail("the script's error was not reported");
		} catch (DunesServerException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("no way"));
		}
	}
}
