package ch.dunes.log;

/**
 * Where a page of logs ends: the place among all the logs of an execution, in the order they came.
 * The server hands it out and the client gives it back, so it lives where both see it.
 */
public class PagingPosition implements IPagingToken {

	private static final long serialVersionUID = 1L;

	private final int m_index;

	public PagingPosition(int index) {
		m_index = index;
	}

	public int getIndex() {
		return m_index;
	}
}
