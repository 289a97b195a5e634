package ch.dunes.query;

import java.io.Serializable;

/**
 * A query on the objects of one type of the repository: a condition and the most results wanted.
 */
public class DunesQuery implements Serializable {

	private static final long serialVersionUID = 1L;

	private QueryElement m_queryElement;

	private long m_maxCount = -1;

	public DunesQuery() {
	}

	public DunesQuery(QueryElement queryElement) {
		m_queryElement = queryElement;
	}

	/**
	 * @param maxCount the most results wanted; -1 for no limit
	 */
	public DunesQuery(QueryElement queryElement, long maxCount) {
		m_queryElement = queryElement;
		m_maxCount = maxCount;
	}

	/**
	 * @return the condition; null matches every object
	 */
	public QueryElement getQueryElement() {
		return m_queryElement;
	}

	public void setQueryElement(QueryElement queryElement) {
		m_queryElement = queryElement;
	}

	/**
	 * @return the most results wanted, or a negative value for no limit
	 */
	public long getMaxCount() {
		return m_maxCount;
	}

	@Override
	public String toString() {
		return (m_queryElement == null ? "all" : m_queryElement.toString()) + (m_maxCount >= 0 ? " (max " + m_maxCount + ")" : "");
	}
}
