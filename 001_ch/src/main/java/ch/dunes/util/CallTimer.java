package ch.dunes.util;

/**
 * Measures the time between a start and an end mark, in milliseconds.
 */
public class CallTimer {

	private long m_start;
	private long m_end;

	public void markStart() {
		m_start = System.currentTimeMillis();
	}

	public void markEnd() {
		m_end = System.currentTimeMillis();
	}

	/**
	 * @return the milliseconds between the last start and end marks
	 */
	public long getTotalTime() {
		return m_end - m_start;
	}
}
