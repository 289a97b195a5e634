/*
 * Keeps a bounded list of script execution logs for each execution id, and tracks which entries a
 * caller has already fetched. Each push takes the map lock and goes to that id's container. The
 * container splits entries into already-retrieved (prevLogs) and not-yet-retrieved (lastLogs)
 * lists, re-sorts them when an entry arrives out of order, and drops an old entry once the total
 * passes the shared maximum. Callers poll either only the new entries or the full history;
 * clearing removes an id's container outright.
 */
package ch.dunes.model.client;

import ch.dunes.log.ScriptingExecutionLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ExecutionLogsCache {
	private static final int LOG_MAXIMUM_LINES = 300;
	/**
	 * Every public accessor guards this map by synchronizing on it; an id gets its own container
	 * on its first push.
	 */
	private final Map<String, ExecutionLogsContainer> executionLogs = new HashMap<>();
	/**
	 * Every container reads this on each add, so a change applies to all ids from their next push;
	 * since an add trims at most one entry, lowering it shrinks an existing list only gradually.
	 */
	private int maximumExecutionLogSize = LOG_MAXIMUM_LINES;
	
	public void pushExecutionLog(Collection<ScriptingExecutionLog> logs) {
		synchronized (executionLogs) {
		// The single-log overload re-enters the same lock, so the whole batch is stored without
		// readers seeing part of it.
		for (ScriptingExecutionLog log : logs) {
			pushExecutionLog(log);
		}
		}
	}
	
	public void pushExecutionLog(ScriptingExecutionLog log) {
		synchronized (executionLogs) {
		ExecutionLogsContainer already = executionLogs.get(log.getId());
		if (already == null) {
			already = new ExecutionLogsContainer();
			executionLogs.put(log.getId(), already);
		}
		already.addExecutionLog(log);
		}
	}
	
	public ScriptingExecutionLog getFirstExecutionLog(String id) {
		synchronized (executionLogs) {
		ExecutionLogsContainer container = executionLogs.get(id);
		if (container != null) {
			return container.getFirstExecutionLog();
		}
		return null;
		}
	}
	
	public void clearExecutionLog(String id) {
		synchronized (executionLogs) {
		if (id != null)
			executionLogs.remove(id);
		}
	}
	
	public List<ScriptingExecutionLog> getExecutionLog(String id) {
		synchronized (executionLogs) {
		ExecutionLogsContainer container = executionLogs.get(id);
		if (container != null) {
			return container.retrieveAllLogs();
		}
		return new ArrayList<>();
		}
	}
	
	public List<ScriptingExecutionLog> getLatestExecutionLog(String id) {
		synchronized (executionLogs) {
		ExecutionLogsContainer  container = executionLogs.get(id);
		if (container != null) {
			return container.retrieveLastLogs();
		}
		return new ArrayList<>();
		}
	}
	
	public void clearAllExecutionLog() {
		synchronized (executionLogs) {
		executionLogs.clear();
		}
	}
	
	public int getMaximumLogSize() {
		return maximumExecutionLogSize;
	}
	
	public void setMaximumExecutionLogSize(int size) {
		this.maximumExecutionLogSize = size;
	}
	
	
	private class ExecutionLogsContainer {
		private LinkedList<ScriptingExecutionLog> prevLogs = new LinkedList<>();
		private LinkedList<ScriptingExecutionLog> lastLogs = new LinkedList<>();

		public synchronized void addExecutionLog(ScriptingExecutionLog log) {
			// Taken before the add so the new entry can be compared with the previous newest one.
			ScriptingExecutionLog lastLog = getLastExecutionLog();	
			lastLogs.add(log);
			if (lastLog == null) {
				return;
			}
			// CHECK SORTING
			if (lastLog.compareTo(log) > 0) {
				prevLogs.addAll(lastLogs);
				Collections.sort(prevLogs);
				lastLogs = prevLogs;
				prevLogs = new LinkedList<>();
			}
			
			
			int allLogSize = prevLogs.size() + lastLogs.size();
			// Only one head entry is removed, from the retrieved list first; with the default of
			// 300, storing the 301st entry evicts one old entry.
			if (allLogSize > maximumExecutionLogSize) {
				if (prevLogs.size() > 0) {
					prevLogs.remove();
				} else
					lastLogs.remove();
			}
		}

		public synchronized List<ScriptingExecutionLog> retrieveLastLogs() {
			if (prevLogs.size() == 0) {
				// A copy, so that logs added or dropped later do not change the returned view.
				prevLogs = new LinkedList<>(lastLogs);
			} else {
				prevLogs.addAll(lastLogs);
			}
			// Callers get exactly the entries pushed since their previous fetch, and the next line
			// starts a fresh not-yet-retrieved list for later pushes.
			List<ScriptingExecutionLog> toReturn = Collections.unmodifiableList(lastLogs);
			lastLogs = new LinkedList<>();
			return toReturn;
		}

		public synchronized List<ScriptingExecutionLog> retrieveAllLogs() {
			// Marks everything as retrieved, then returns a new mutable copy in stored order.
			prevLogs.addAll(lastLogs);
			lastLogs = new LinkedList<>();
			ArrayList<ScriptingExecutionLog> allLogs = new ArrayList<>(prevLogs.size());
			allLogs.addAll(prevLogs);
			return allLogs;
		}

		public ScriptingExecutionLog getFirstExecutionLog() {
			// Prefers the not-yet-retrieved list, so this gives the head of the new entries, or
			// the head of the retrieved ones when nothing is new.
			if (lastLogs.size() > 0) {
				return lastLogs.getFirst();
			} else if (prevLogs.size() > 0) {
				return prevLogs.getFirst();
			} else
				return null;

		}

		public ScriptingExecutionLog getLastExecutionLog() {
			if (lastLogs.size() > 0) {
				return lastLogs.getLast();
			} else if (prevLogs.size() > 0) {
				return prevLogs.getLast();
			} else
				return null;
		}
	}

	

}
