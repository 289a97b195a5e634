/*
 * Runs one workflow once on a server started for the whole class, then checks its log events and
 * script logs through a remote client. startAndRun connects and executes the workflow with input
 * name = "World". Because both kinds of log arrive after the run, it polls until three events and
 * three script logs can be seen. Every test shares the static client and token. events wraps the
 * client's log factory query, and logs wraps getLogs for the run's token.
 */
package com.vmware.o11n.service.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.dunes.log.IPagingToken;
import ch.dunes.log.LogPageResult;
import ch.dunes.log.ScriptingExecutionLog;
import ch.dunes.model.ILogFactory;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.client.LogQuery;
import ch.dunes.model.client.VSOClientFactoryClient;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 15 from a remote client: the events of a run of the workflow "elements/LogDemo" (the engine's
 * and its script's Server.log) found by log queries, and its script logs (System.log, warn, debug)
 * read back by pages.
 */
public class LogStoreTest {

	/**
	 * Id of the workflow the class runs; eventsAreFoundByTheirQuery filters events by it as their
	 * originator.
	 */
	private static final String LOG_DEMO = "5e1f0c2a-7d3b-4c8e-9a61-0e1e2e3e4e03";

	/**
	 * Set once in startAndRun, shared by every test and disconnected in stop.
	 */
	private static VSOClientFactoryClient s_client;

	/**
	 * Token of the single run; every script-log query, and the target URI of the events, comes
	 * from its id.
	 */
	private static WorkflowToken s_token;

	@BeforeClass
	public static void startAndRun() throws Exception {
		RunningServer.start();
		s_client = RunningServer.connect();
		WorkflowTokenAttribute name = new WorkflowTokenAttribute("name", "string");
		name.setValue("World");
		List<WorkflowTokenAttribute> inputs = new ArrayList<WorkflowTokenAttribute>();
		inputs.add(name);
		s_token = s_client.executeWorkflow(LOG_DEMO, null, inputs, null);
		// the events are written, and the script logs sent, after the run
		for (int i = 0; i < 100 && (events(new LogQuery()).size() < 3 || logs(null, -1, 3).getLogs().size() < 3); i++) {
			// At most 100 waits of 100 ms, about ten seconds; if the logs never come, the loop
			// simply ends and the assertions fail later instead of hanging.
			Thread.sleep(100);
		}
		// The state is checked after the wait, so the run has had time to reach its end.
		assertEquals("completed", s_client.getWorkflowTokenStateForId(s_token.getId()));
	}

	@AfterClass
	public static void stop() throws Exception {
		s_client.disconnect();
		RunningServer.stop();
	}

	@Test
	public void eventsAreFoundByTheirQuery() throws Exception {
		LogQuery query = new LogQuery();
		query.setOriginatorId(LOG_DEMO);
		List<LogEvent> events = events(query);
		assertEquals(3, events.size());
		// Events come newest first: the first timestamp is not older than the third.
		assertTrue(events.get(0).getLogTimeStamp().compareTo(events.get(2).getLogTimeStamp()) >= 0);
		for (LogEvent event : events) {
			// Each event records the user the client connected as.
			assertEquals(RunningServer.user, event.getOriginatorUserName());
		}
		// Read again by its id, the event must carry the same short description as in the list.
		LogEvent event = s_client.getLogFactory().getLogEventForId(events.get(1).getId());
		assertEquals(events.get(1).getShortDescription(), event.getShortDescription());

		// The input string narrows the query to matching events; the first match is the one logged
		// by the script.
		query.setUserInputString("EVENT for");
		assertEquals("Logged by the script", events(query).get(0).getLongDescription());
		// With the text filter cleared, a severity threshold of 1 leaves none of this run's
		// events.
		query.setUserInputString(null);
		query.setSeverityThreshold(1);
		assertTrue(events(query).isEmpty());
		query.setSeverityThreshold(-1);
		// The fetch limit caps the result at two of the run's three events.
		query.setFetchLimit(2);
		assertEquals(2, events(query).size());

		query = new LogQuery();
		// Querying by the token's URI as target finds at least two events; adding another
		// originator id empties the result, so both filters apply together.
		query.setTargetUri(URIGenerator.toUri(s_token));
		assertTrue(events(query).size() >= 2);
		query.setOriginatorId("another");
		assertTrue(events(query).isEmpty());
	}

	@Test
	public void scriptLogsAreReadByPages() throws Exception {
		// logged in order: info, warning, debug
		LogPageResult<ScriptingExecutionLog, IPagingToken> newest = logs(null, -1, 2);
		assertEquals(2, newest.getLogs().size());
		// In the newest page of two, the warning, which was logged second, comes first.
		assertTrue(newest.getLogs().get(0).toString().endsWith("[1] A warning for World"));
		// The previous-page token leads back to the only older log, the info one, and no page lies
		// before it, so its previous token is null.
		LogPageResult<ScriptingExecutionLog, IPagingToken> older = s_client.getPrevLogsPage(s_token.getId(), -1,
				newest.getPreviousPageToken(), 2);
		assertEquals(1, older.getLogs().size());
		assertTrue(older.getLogs().get(0).toString().endsWith("[0] Logging for World"));
		assertNull(older.getPreviousPageToken());
		// Paging forward from the oldest page gives the newest page again, and forward from the
		// newest gives nothing.
		assertEquals(newest.getLogs(), s_client.getNextLogsPage(s_token.getId(), -1, older.getNextPageToken(), 5).getLogs());
		assertTrue(s_client.getNextLogsPage(s_token.getId(), -1, newest.getNextPageToken(), 5).getLogs().isEmpty());

		// from info up, newest first; before a given log
		LogPageResult<ScriptingExecutionLog, IPagingToken> infos = s_client.getLogs(s_token.getId(), 0, null, 5, true);
		// Level 0 drops the debug log: the warning (severity 1) comes before the info (severity
		// 0), newest first because the last argument is true.
		assertEquals(2, infos.getLogs().size());
		assertTrue(infos.getLogs().get(0).getSeverity() == 1 && infos.getLogs().get(1).getSeverity() == 0);
		// With the warning given as "before", only the older info log comes back.
		assertEquals(older.getLogs(), logs(newest.getLogs().get(0), -1, 5).getLogs());

		// the pages in the client's cache of the logs of a run; a list of the latest ones stays as it came
		s_client.pushExecutionLog(older.getLogs());
		// Taken before the second push, this list still equals the older page afterwards, so a
		// later push leaves a returned list unchanged.
		List<ScriptingExecutionLog> latest = s_client.getLatestExecutionLog(s_token.getId());
		s_client.pushExecutionLog(newest.getLogs());
		assertEquals(newest.getLogs(), s_client.getLatestExecutionLog(s_token.getId()));
		assertEquals(older.getLogs(), latest);
		List<ScriptingExecutionLog> all = new ArrayList<ScriptingExecutionLog>(older.getLogs());
		all.addAll(newest.getLogs());
		// The cache joins the pushed pages in push order, so its first log is the first of the
		// older page.
		assertEquals(all, s_client.getExecutionLog(s_token.getId()));
		assertEquals(older.getLogs().get(0), s_client.getFirstExecutionLog(s_token.getId()));
	}

	/**
	 * Logs of the run at or above level, older than before or from the newest when before is null,
	 * at most size of them, asked with the last argument false.
	 */
	private static LogPageResult<ScriptingExecutionLog, IPagingToken> logs(ScriptingExecutionLog before, int level, int size) {
		return s_client.getLogs(s_token.getId(), level, before, size, false);
	}

	/**
	 * Asks the client's log factory each time and returns only the event list of the result.
	 */
	private static List<LogEvent> events(LogQuery query) throws Exception {
		ILogFactory logs = s_client.getLogFactory();
		return logs.fetchLogEvents(query).getLogEvents();
	}
}
