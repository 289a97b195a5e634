/*
 * Joins two conditions into one: matches checks the left condition first and stops there when it
 * fails, and toString wraps both parts in parentheses, so nested conditions read unambiguously.
 */
package ch.dunes.query;

/**
 * Matches objects that meet both conditions.
 */
public class QueryAnd extends QueryElement {

	private static final long serialVersionUID = 1L;

	private final QueryElement m_left;

	private final QueryElement m_right;

	public QueryAnd(QueryElement left, QueryElement right) {
		m_left = left;
		m_right = right;
	}

	@Override
	public boolean matches(Object obj) throws DunesQueryFormatException {
		// The right condition is skipped once the left fails, so a field the right side cannot
		// read throws only for objects the left side accepts.
		return m_left.matches(obj) && m_right.matches(obj);
	}

	@Override
	public String toString() {
		return "(" + m_left + " and " + m_right + ")";
	}
}
