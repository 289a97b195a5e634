package ch.dunes.query;

/**
 * A condition given as the text of a script query, kept as written. No evaluator for this syntax
 * exists, so {@link #matches(Object)} refuses it.
 */
public class QueryTelkel extends QueryElement {

	private static final long serialVersionUID = 1L;

	private final String m_expression;

	public QueryTelkel(String expression) {
		m_expression = expression;
	}

	@Override
	public boolean matches(Object obj) throws DunesQueryFormatException {
		throw new DunesQueryFormatException("Query expressions are not supported : '" + m_expression + "'");
	}

	@Override
	public String toString() {
		return m_expression;
	}
}
