package ch.dunes.query;

import java.io.Serializable;
import java.util.List;

/**
 * The objects found for a query and how many were found in all, which may exceed the objects
 * returned when the result was limited.
 */
public class DunesQueryResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private List m_elements;

	private long m_totalCount;

	public DunesQueryResult() {
	}

	public DunesQueryResult(List elements, long totalCount) {
		m_elements = elements;
		m_totalCount = totalCount;
	}

	public List getElements() {
		return m_elements;
	}

	/**
	 * Replaces the objects found; the total count becomes their number.
	 */
	public void setElements(List elements) {
		m_elements = elements;
		m_totalCount = elements == null ? 0 : elements.size();
	}

	public long getTotalCount() {
		return m_totalCount;
	}

	/**
	 * @return true when fewer objects are held than were found
	 */
	public boolean isPartialResult() {
		return (m_elements == null ? 0 : m_elements.size()) < m_totalCount;
	}
}
