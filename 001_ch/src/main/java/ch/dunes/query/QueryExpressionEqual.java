package ch.dunes.query;

/**
 * Matches objects whose field equals the value; a null value matches a null field. Values of
 * different classes are compared by their text, so the id "12" equals the number 12.
 */
public class QueryExpressionEqual extends QueryElement {

	private static final long serialVersionUID = 1L;

	private final String m_name;

	private final Object m_value;

	public QueryExpressionEqual(String name, Object value) {
		m_name = name;
		m_value = value;
	}

	@Override
	public boolean matches(Object obj) throws DunesQueryFormatException {
		Object fieldValue = getFieldValue(obj, m_name);
		if (fieldValue == null || m_value == null) {
			return fieldValue == m_value;
		}
		if (fieldValue.getClass() == m_value.getClass()) {
			return fieldValue.equals(m_value);
		}
		return fieldValue.toString().equals(m_value.toString());
	}

	@Override
	public String toString() {
		return m_name + " = '" + m_value + "'";
	}
}
