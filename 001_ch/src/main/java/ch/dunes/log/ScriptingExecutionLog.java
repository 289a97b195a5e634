package ch.dunes.log;

import java.io.Serializable;
import java.util.Objects;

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

	public long getTime() {
		return m_time;
	}

	/**
	 * @return -1 debug, 0 info, 1 warning, 2 error
	 */
	public int getSeverity() {
		return m_severity;
	}

	/**
	 * The same line of the same execution: same time, severity and message.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ScriptingExecutionLog)) {
			return false;
		}
		ScriptingExecutionLog log = (ScriptingExecutionLog) other;
		return Objects.equals(m_id, log.m_id) && m_time == log.m_time && m_severity == log.m_severity
				&& Objects.equals(m_message, log.m_message);
	}

	@Override
	public int hashCode() {
		return Objects.hash(m_id, m_time, m_severity, m_message);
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
