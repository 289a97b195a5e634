/*
 * Runs the subclass's execute() in a loop on one named thread, sleeping getSleepTime()
 * milliseconds between rounds. start() creates the thread only if none exists, and stop() clears
 * the flag and interrupts the sleep so the loop ends.
 */
package ch.dunes.scripting.server.sched;

/**
 * Periodic schedule manager
 */
public abstract class PeriodicRunnable implements Runnable {
	private volatile boolean shouldContinue = true;
	protected int m_timer_sec = 10;
	private volatile Thread m_thread = null;

	public void start() {
		if (m_thread == null) {
			shouldContinue = true;
			m_thread = new Thread(this, "Periodic : " + getName());
			m_thread.start();
		}
	}

    public void stop() {
    	shouldContinue = false;
    	try {
    		if (m_thread != null) { m_thread.interrupt(); }
    	} finally { 
    		m_thread = null;
    	}
    }

	public void run() {
		while (shouldContinue) {
			execute();
			try {
				Thread.sleep(getSleepTime());
			} catch (InterruptedException e) {
				// An interrupt during the sleep ends the loop even when stop() was not called.
				shouldContinue = false;
			}
		}
	}

	protected abstract void execute();

	protected abstract int getSleepTime();

	protected abstract String getName();

}
