package com.vmware.o11n.service.factory;

import ch.dunes.log.IPagingToken;
import ch.dunes.log.LogPageResult;
import ch.dunes.log.PagingPosition;
import ch.dunes.log.ScriptingExecutionLog;
import ch.dunes.model.client.LogQuery;
import ch.dunes.model.client.LogQueryResult;
import ch.dunes.model.dunes.LogEvent;

import com.vmware.o11n.service.logging.LoggingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The logs the logging service keeps, for the clients: the log events (of workflow runs, scripts
 * and policies) found by a {@link LogQuery}, and the script logs of an execution (a workflow token,
 * a policy ...) by pages. A page holds the logs of at least a severity ("log level": -1 debug, 0
 * info, 1 warning, 2 error); its tokens lead to the older and to the newer logs.
 */
public class LogStore {

	private final LoggingService m_logging;

	public LogStore(LoggingService logging) {
		m_logging = logging;
	}

	/**
	 * @return the events that meet every criterion the query sets, newest first, at most its fetch
	 *         limit of them (all for a limit of 0 or less): the originator id (e.g. the workflow's),
	 *         the target URI (e.g. the workflow token's), a severity at least the threshold, a time
	 *         between the from and to dates, and the user input string in one of the descriptions,
	 *         case ignored
	 */
	public LogQueryResult fetchLogEvents(LogQuery query) {
		List<LogEvent> events = m_logging.getLogEvents();
		List<LogEvent> found = new ArrayList<LogEvent>();
		for (int i = events.size() - 1; i >= 0 && (query.getFetchLimit() <= 0 || found.size() < query.getFetchLimit()); i--) {
			if (matches(query, events.get(i))) {
				found.add(events.get(i));
			}
		}
		LogQueryResult result = new LogQueryResult();
		result.setElements(found);
		return result;
	}

	private static boolean matches(LogQuery query, LogEvent event) {
		String text = query.getUserInputString() == null ? null : query.getUserInputString().toLowerCase();
		return (query.getOriginatorId() == null || query.getOriginatorId().equals(event.getOriginatorId()))
				&& (query.getTargetUri() == null || query.getTargetUri().toString().equals(event.getOriginatorUri()))
				&& event.getSeverity() >= query.getSeverityThreshold()
				&& (query.getFromDate() == null || !event.getLogTimeStamp().before(query.getFromDate()))
				&& (query.getToDate() == null || !event.getLogTimeStamp().after(query.getToDate()))
				&& (text == null || contains(event.getShortDescription(), text) || contains(event.getLongDescription(), text));
	}

	private static boolean contains(String description, String text) {
		return description != null && description.toLowerCase().contains(text);
	}

	/**
	 * @return the event of that id, null when there is none
	 */
	public LogEvent getLogEventForId(String id) {
		for (LogEvent event : m_logging.getLogEvents()) {
			if (event.getId().equals(id)) {
				return event;
			}
		}
		return null;
	}

	/**
	 * @param targetLog
	 *            the page holds the logs logged before this one (before its time when it is not
	 *            among them); null for the newest logs
	 * @param reverseOrder
	 *            newest first, else oldest first
	 * @return the page of at most pageSize logs of the execution of at least the level
	 */
	public LogPageResult<ScriptingExecutionLog, IPagingToken> getLogs(String ownerId, int logLevel,
			ScriptingExecutionLog targetLog, int pageSize, boolean reverseOrder) {
		List<ScriptingExecutionLog> all = m_logging.getScriptLogs(ownerId);
		int end = all.size();
		for (int i = 0; targetLog != null && i < all.size(); i++) {
			if (all.get(i).equals(targetLog) || all.get(i).getTime() > targetLog.getTime()) {
				end = i;
				break;
			}
		}
		return page(all, logLevel, end, pageSize, true, reverseOrder);
	}

	/**
	 * @return the page of the logs before those of the page whose previous page token this is,
	 *         oldest first
	 */
	public LogPageResult<ScriptingExecutionLog, IPagingToken> getPrevLogsPage(String ownerId, int logLevel,
			IPagingToken pagingToken, int pageSize) {
		return page(m_logging.getScriptLogs(ownerId), logLevel, ((PagingPosition) pagingToken).getIndex(), pageSize, true, false);
	}

	/**
	 * @return the page of the logs after those of the page whose next page token this is, oldest
	 *         first; empty while no newer logs were logged
	 */
	public LogPageResult<ScriptingExecutionLog, IPagingToken> getNextLogsPage(String ownerId, int logLevel,
			IPagingToken pagingToken, int pageSize) {
		return page(m_logging.getScriptLogs(ownerId), logLevel, ((PagingPosition) pagingToken).getIndex(), pageSize, false, false);
	}

	/**
	 * @param backward
	 *            the last logs before the position, else the first ones from it
	 */
	private static LogPageResult<ScriptingExecutionLog, IPagingToken> page(List<ScriptingExecutionLog> all, int level,
			int position, int size, boolean backward, boolean newestFirst) {
		LinkedList<ScriptingExecutionLog> logs = new LinkedList<ScriptingExecutionLog>();
		// the page covers the logs from first to end (excluded)
		int first = Math.min(position, all.size());
		int end = first;
		while (backward && first > 0 && logs.size() < size) {
			first--;
			if (all.get(first).getSeverity() >= level) {
				logs.addFirst(all.get(first));
			}
		}
		while (!backward && end < all.size() && logs.size() < size) {
			if (all.get(end).getSeverity() >= level) {
				logs.add(all.get(end));
			}
			end++;
		}
		boolean older = false;
		for (int i = 0; i < first; i++) {
			older |= all.get(i).getSeverity() >= level;
		}
		if (newestFirst) {
			Collections.reverse(logs);
		}
		return new LogPageResult<ScriptingExecutionLog, IPagingToken>(new ArrayList<ScriptingExecutionLog>(logs),
				older ? new PagingPosition(first) : null, new PagingPosition(end));
	}
}
