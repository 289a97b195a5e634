package ch.dunes.log;

import java.io.Serializable;
import java.util.List;

/**
 * One page of logs of type T, with the paging token of type P that leads to its neighbours.
 */
public class LogPageResult<T, P extends IPagingToken> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<T> m_logs;

	private final P m_previous;

	private final P m_next;

	/**
	 * @param previous
	 *            the token of the page before this one, null when there is none
	 * @param next
	 *            the token of the page after this one
	 */
	public LogPageResult(List<T> logs, P previous, P next) {
		m_logs = logs;
		m_previous = previous;
		m_next = next;
	}

	public List<T> getLogs() {
		return m_logs;
	}

	/**
	 * @return the token of the older logs, null when the page holds the oldest
	 */
	public P getPreviousPageToken() {
		return m_previous;
	}

	/**
	 * @return the token of the newer logs, also of those logged after the page was made
	 */
	public P getNextPageToken() {
		return m_next;
	}
}
