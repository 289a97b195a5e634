package ch.dunes.query;

import ch.dunes.io.PatternMatching;

import java.util.Locale;

/**
 * Matches objects whose field, as text, matches the pattern without regard to case; '*' in the
 * pattern stands for any run of characters and '?' for one, so "*x*" means contains x and "x*"
 * starts with x. A null field matches nothing.
 */
public class QueryExpressionLike extends QueryElement {

	private static final long serialVersionUID = 1L;

	private final String m_name;

	private final Object m_value;

	public QueryExpressionLike(String name, Object value) {
		m_name = name;
		m_value = value;
	}

	public String getName() {
		return m_name;
	}

	public Object getValue() {
		return m_value;
	}

	@Override
	public boolean matches(Object obj) throws DunesQueryFormatException {
		Object fieldValue = getFieldValue(obj, m_name);
		if (fieldValue == null || m_value == null) {
			return false;
		}
		return new PatternMatching().isMatching(fieldValue.toString().toLowerCase(Locale.ROOT),
				m_value.toString().toLowerCase(Locale.ROOT));
	}

	@Override
	public String toString() {
		return m_name + " like '" + m_value + "'";
	}
}
