package ch.dunes.mbean.util.scheduler;

/**
 * A task run by a {@link RunnableScheduler} at its next run time.
 */
public abstract class SchedulableRunnable implements Runnable {

	private volatile long m_nextRun;

	/**
	 * @return the time to run at, in epoch milliseconds
	 */
	public long getNextRun() {
		return m_nextRun;
	}

	public void setNextRun(long nextRun) {
		m_nextRun = nextRun;
	}

	/**
	 * The work of the task.
	 */
	public abstract void doRun();

	@Override
	public void run() {
		doRun();
	}
}
