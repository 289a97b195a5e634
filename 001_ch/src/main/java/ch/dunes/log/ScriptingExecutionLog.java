package ch.dunes.log;

import java.io.Serializable;

/**
 * One line logged by a script, for the execution (workflow token, policy, plug-in) with the given
 * id. Logs sort by time.
 */
public class ScriptingExecutionLog implements Serializable, Comparable<ScriptingExecutionLog> {

	private static final long serialVersionUID = 1L;

	private final String m_id;

	private final long m_time;

	private final int m_severity;

	private final String m_message;

	public ScriptingExecutionLog(String id, long time, int severity, String message) {
		m_id = id;
		m_time = time;
		m_severity = severity;
		m_message = message;
	}

	/**
	 * @return the id of the execution that logged it
	 */
	public String getId() {
		return m_id;
	}

	@Override
	public int compareTo(ScriptingExecutionLog other) {
		return Long.compare(m_time, other.m_time);
	}

	@Override
	public String toString() {
		return m_time + " [" + m_severity + "] " + m_message;
	}
}
