package com.vmware.o11n.service.factory;

import static org.junit.Assert.assertEquals;

import ch.dunes.ejb.client.VSOServerFactoryClient;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOClientFactoryClient;
import ch.dunes.model.task.Task;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.UserToken;

import com.vmware.o11n.model.workflow.WorkflowExecution;
import com.vmware.o11n.model.workflow.WorkflowExecution.State;
import com.vmware.o11n.model.workflow.WorkflowExecutionBuilder;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 7: a running run canceled; a failed run resumed through its system input (resume-from-failed
 * on); a waiting run resumed after a restart of the server (its user signed in again with the
 * session fix, the sessions being gone).
 */
public class WorkflowControlTest {

	/** run/Sleep: sleeps "ms" milliseconds in its script */
	private static final String SLEEP = "5a7e0c31-0005-4f2a-9b1e-000000000005";
	/** run/Retry: fails unless "ok", outputs result = "done" */
	private static final String RETRY = "5a7e0c31-0006-4f2a-9b1e-000000000006";
	/** run/Nap: waits on a timer "seconds" from now, outputs woke = "woke up" */
	private static final String NAP = "5a7e0c31-0007-4f2a-9b1e-000000000007";
	/** Greet: outputs greeting = "Hello, " + name + "!" */
	private static final String GREET = "b2d4c6e8-0001-4a5b-9c7d-000000000001";

	private static final String RESUME_FROM_FAILED = "com.vmware.vco.engine.execute.resume-from-failed";
	private static final String SESSION_FIX = "com.vmware.o11n.usersession.enable-fix";
	private static final String CREDENTIALS = "com.vmware.o11n.usersession.credentials.";

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty(RESUME_FROM_FAILED, "true");
		System.setProperty(SESSION_FIX, "true");
		RunningServer.start();
		System.setProperty(CREDENTIALS + RunningServer.user, RunningServer.password);
	}

	@AfterClass
	public static void stop() {
		RunningServer.stop();
		System.clearProperty(RESUME_FROM_FAILED);
		System.clearProperty(SESSION_FIX);
		System.clearProperty(CREDENTIALS + RunningServer.user);
	}

	@Test
	public void runningRunIsCanceled() throws Exception {
		VSOClientFactoryClient client = RunningServer.connect();
		try {
			WorkflowExecution run = new WorkflowExecutionBuilder(client, SLEEP).addInput("ms", "number", 60000.0).build().execute();
			for (int i = 0; i < 50 && !"sleep".equals(run.getCurrentBoxName()); i++) {
				Thread.sleep(100);
			}
			assertEquals(State.RUNNING, run.getGlobalState());
			run.cancel().waitUntilEnd(10000);
			assertEquals(State.CANCELED, run.getGlobalState());
		} finally {
			client.disconnect();
		}
	}

	@Test
	public void failedRunWaitsOnItsSystemInputAndResumesFromIt() throws Exception {
		VSOClientFactoryClient client = RunningServer.connect();
		try {
			WorkflowExecution run = new WorkflowExecutionBuilder(client, RETRY).addInput("ok", "boolean", Boolean.FALSE).build()
					.execute().waitUntilState(10000, State.WAITING);
			assertEquals(State.WAITING, run.getGlobalState());
			assertEquals("not ok", run.getErrorMessage());

			WorkflowInput input = client.getWorkflowInputForWorkflowTokenId(run.getTokenID());
			client.answerWorkflowInput(input.getId(), Arrays.asList(new WorkflowTokenAttribute("__System_Action", "string", "Resume"),
					new WorkflowTokenAttribute("ok", "boolean", "true")));
			run.waitUntilEnd(10000);
			assertEquals(State.COMPLETED, run.getGlobalState());
			assertEquals("done", run.getOutputValueFor("result"));
		} finally {
			client.disconnect();
		}
	}

	/** Job 16: a task runs its workflow at its date, once, and is finished; a suspended one does not run */
	@Test
	public void scheduledTaskRunsItsWorkflowOnceAtItsDate() throws Exception {
		VSOClientFactoryClient client = RunningServer.connect();
		try {
			Task once = client.insertTask(greetingTask());
			Task suspended = client.insertTask(greetingTask());
			client.suspendTask(suspended);
			for (int i = 0; i < 100 && client.getTaskForId(once.getId()).getState() != Task.STATE_FINISHED; i++) {
				Thread.sleep(100);
			}
			assertEquals(Task.STATE_FINISHED, client.getTaskForId(once.getId()).getState());
			Collection<?> runs = client.getWorkflowTokensForTaskId(once.getId());
			assertEquals(1, runs.size());
			String tokenId = ((WorkflowToken) runs.iterator().next()).getId();
			assertEquals("completed", RunningServer.awaitEnd(client, tokenId));
			assertEquals("Hello, Ann!", RunningServer.attribute(client, tokenId, "greeting"));
			assertEquals(Task.STATE_SUSPENDED, client.getTaskForId(suspended.getId()).getState());
		} finally {
			client.disconnect();
		}
	}

	/**
	 * @return a one-time task of Greet for "Ann", two seconds from now
	 */
	private static Task greetingTask() {
		Task task = new Task(null);
		task.setWorkflowId(GREET);
		task.setName("Greet Ann");
		task.setExecutionDate(new Date(System.currentTimeMillis() + 2000));
		task.setRecurrenceCycle("one-time");
		task.setRunningUserName(RunningServer.user);
		task.setRunningPassword(RunningServer.password);
		task.setParameters(Arrays.asList(new WorkflowTokenAttribute("name", "string", "Ann")));
		return task;
	}

	/** the timer's date passes while the server is stopped: the resumed run wakes at once */
	@Test
	public void waitingRunIsResumedAfterARestart() throws Exception {
		String tokenId;
		VSOClientFactoryClient client = RunningServer.connect();
		try {
			tokenId = client.executeWorkflow(NAP, null, Arrays.asList(new WorkflowTokenAttribute("seconds", "number", "2")), null).getId();
			assertEquals("waiting-signal", awaitStateOtherThan("running", client, tokenId));
		} finally {
			client.disconnect();
		}

		RunningServer.context.close();
		RunningServer.context = Bootstrap.start();

		VSOServerFactoryClient factory = new VSOServerFactoryClient();
		factory.connect(new UserToken(RunningServer.user, RunningServer.password));
		try {
			assertEquals("completed", awaitStateOtherThan("waiting-signal", factory, tokenId));
			assertEquals("woke up", RunningServer.attribute(factory, tokenId, "woke"));
		} finally {
			factory.disconnect();
		}
	}

	/**
	 * @return the state of the run once it is neither the given one nor running, or after ten seconds
	 */
	private static String awaitStateOtherThan(String state, IVSOFactoryClient factory, String tokenId) throws Exception {
		String current = factory.getWorkflowTokenStateForId(tokenId);
		for (int i = 0; i < 100 && (state.equals(current) || "running".equals(current)); i++) {
			Thread.sleep(100);
			current = factory.getWorkflowTokenStateForId(tokenId);
		}
		return current;
	}
}
