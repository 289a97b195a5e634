package com.vmware.o11n.service.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.dunes.model.client.VSOClientFactoryClient;
import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.debugger.DebugOptions;
import ch.dunes.model.debugger.ScriptSlotEntry;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 5: a client debugs workflows on the running server. Script lines count from 0; the scripts
 * go through the script debugger in debug mode.
 */
public class WorkflowDebugTest {

	/** debugwait/DebugMe: item1 "var a = x + 1; var b = a * 2; y = b;" (a line each), item2 "z = y + 1;" */
	private static final String DEBUG_ME = "b2d4c6e8-0a05-4a5b-9c7d-000000000001";
	/** debugwait/Count: counts i up to n, sleeping 500 ms a step (line 2), outputs count */
	private static final String COUNT = "b2d4c6e8-0a05-4a5b-9c7d-000000000005";
	/**
	 * debugwait/StepMe: item1 defines twice(v) (its body on lines 1 and 2), then "var a = twice(x);"
	 * (line 4), "y = System.getModule("com.example.math").add(a, 1);"
	 */
	private static final String STEP_ME = "b2d4c6e8-0a05-4a5b-9c7d-000000000006";

	private static VSOClientFactoryClient client;

	@BeforeClass
	public static void start() throws Exception {
		RunningServer.start();
		client = RunningServer.connect();
		client.setDebugMode(true);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (client != null) {
			client.disconnect();
		}
		RunningServer.stop();
	}

	/**
	 * A breakpoint on an item suspends the run before the item (and, on line 0, at the start of its
	 * script); one on a line of a script suspends the item too, then the script at that line. A
	 * step over from an item suspends its script at its start and the run at the next item.
	 */
	@Test
	public void runStopsAtTheBreakpointsShowsItsVariablesStepsAndResumesToTheEnd() throws Exception {
		client.addBreakpoint(DEBUG_ME, "item1", 2);
		client.addBreakpoint(DEBUG_ME, "item2", 0);
		WorkflowToken token = client.debugWorkflow(client.getWorkflowForId(DEBUG_ME),
				Collections.singletonList(attribute("x", "number", "5")), null, DebugOptions.DEFAULT);
		String id = token.getId();

		assertSuspended(id, "item1", 0, "suspended");
		client.stepOver(id);
		assertSuspended(id, "item1", 0, "running");
		client.resume(id);
		assertSuspended(id, "item1", 2, "running");

		Map<String, String> variables = new TreeMap<String, String>();
		for (ScriptSlotEntry entry : client.getScriptSlotEntries(id, null)) {
			variables.put(entry.key, entry.displayValue + "/" + entry.origin);
		}
		assertEquals("6.0/" + ScriptSlotEntry.ORIGIN_VARIABLE, variables.get("a"));
		assertEquals("12.0/" + ScriptSlotEntry.ORIGIN_VARIABLE, variables.get("b"));
		assertEquals("5.0/" + ScriptSlotEntry.ORIGIN_IN, variables.get("x"));
		assertEquals("NULL/" + ScriptSlotEntry.ORIGIN_OUT, variables.get("y"));
		assertEquals("60.0", client.evalScript(id, "a * 10"));

		client.resume(id);
		assertSuspended(id, "item2", 0, "suspended");
		client.resume(id);
		assertSuspended(id, "item2", 0, "running");
		client.resume(id);
		assertEquals("13.0", awaitEnd(id, "z"));
	}

	/**
	 * Suspended while it counts (its location follows its lines), the run stops at its next line
	 * and stays there until resumed.
	 */
	@Test
	public void runSuspendedWhileItRunsStopsUntilResumed() throws Exception {
		WorkflowToken token = client.debugWorkflow(client.getWorkflowForId(COUNT),
				Collections.singletonList(attribute("n", "number", "4")), null, DebugOptions.DEFAULT);
		String id = token.getId();
		DebugLocation at = null;
		for (int i = 0; i < 100 && (at == null || at.getLineNumber() < 2); i++) {
			Thread.sleep(50);
			at = client.getDebugLocation(id);
		}
		client.suspend(id);
		assertEquals("item1", awaitSuspended(id).getElementName());
		String counted = client.evalScript(id, "i");
		Thread.sleep(300);
		assertEquals(counted, client.evalScript(id, "i"));
		assertTrue(counted, Double.parseDouble(counted) < 4);
		client.resume(id);
		assertEquals("4.0", awaitEnd(id, "count"));
	}

	/**
	 * From a line that calls a function, a step into stops on the function's first line, a step
	 * over on its next line, and a step return on the caller's next line; from a line that calls an
	 * action, a step into stops at the start of the action.
	 */
	@Test
	public void stepIntoStopsInsideTheCalledFunctionOrActionAndStepReturnOnTheCallersNextLine() throws Exception {
		client.addBreakpoint(STEP_ME, "item1", 4);
		String id = client.debugWorkflow(client.getWorkflowForId(STEP_ME),
				Collections.singletonList(attribute("x", "number", "5")), null, DebugOptions.DEFAULT).getId();
		assertSuspended(id, "item1", 0, "suspended");
		client.resume(id);
		assertSuspended(id, "item1", 4, "running");

		client.stepInto(id);
		assertSuspended(id, "item1", 1, "running");
		assertEquals("5.0", client.evalScript(id, "v"));
		client.stepOver(id);
		assertSuspended(id, "item1", 2, "running");
		client.stepReturn(id);
		assertSuspended(id, "item1", 5, "running");
		assertEquals("10.0", client.evalScript(id, "a"));
		client.stepInto(id);
		DebugLocation at = awaitSuspended(id);
		assertEquals("ScriptModule:0", at.getDunesObjectType() + ":" + at.getLineNumber());
		assertEquals("11.0", client.evalScript(id, "a + b"));
		client.resume(id);
		assertEquals("11.0", awaitEnd(id, "y"));
	}

	/**
	 * A removed breakpoint is gone from the workflow's breakpoints and no longer suspends the run.
	 */
	@Test
	public void removedBreakpointNoLongerSuspends() throws Exception {
		Breakpoint breakpoint = client.addBreakpoint(COUNT, "item1", 0);
		assertEquals(1, client.getBreakpointsForWorkflow(COUNT).size());
		client.removeBreakpoint(breakpoint.getId());
		assertTrue(client.getBreakpointsForWorkflow(COUNT).isEmpty());
		String id = client.debugWorkflow(client.getWorkflowForId(COUNT),
				Collections.singletonList(attribute("n", "number", "1")), null, DebugOptions.DEFAULT).getId();
		assertEquals("1.0", awaitEnd(id, "count"));
	}

	@Test
	public void callsOnARunNotUnderTheDebuggerAreRefused() throws Exception {
		try {
			client.resume("no-such-run");
			fail("resumed a run that does not exist");
		} catch (Exception e) {
			assertTrue(String.valueOf(e), String.valueOf(e.getMessage()).contains("is not under the debugger"));
		}
	}

	private static void assertSuspended(String id, String element, int line, String state) throws Exception {
		DebugLocation at = awaitSuspended(id);
		assertEquals(element + ":" + line + " " + state,
				at.getElementName() + ":" + at.getLineNumber() + " " + client.getWorkflowTokenStateForId(id));
	}

	private static DebugLocation awaitSuspended(String id) throws Exception {
		for (int i = 0; i < 100; i++) {
			DebugLocation at = client.getDebugLocation(id);
			if (at != null && at.getSuspended()) {
				return at;
			}
			Thread.sleep(100);
		}
		fail("the run is not suspended but " + client.getWorkflowTokenStateForId(id));
		return null;
	}

	private static String awaitEnd(String id, String output) throws Exception {
		assertEquals("completed", RunningServer.awaitEnd(client, id));
		return RunningServer.attribute(client, id, output);
	}

	private static WorkflowTokenAttribute attribute(String name, String type, String value) {
		WorkflowTokenAttribute attribute = new WorkflowTokenAttribute(name, type);
		attribute.setValue(value);
		return attribute;
	}
}
