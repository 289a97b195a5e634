package ch.dunes.mbean.util.scheduler;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs each added task once, when its next run time is reached, on a pool of worker threads. Tasks
 * may be added before {@link #start()}; they wait until the scheduler runs.
 */
public class RunnableScheduler<T extends SchedulableRunnable> {

	private static final Logger log = LoggerFactory.getLogger(RunnableScheduler.class);

	private final PriorityQueue<T> m_queue;

	private final int m_threads;

	private ExecutorService m_workers;

	private Thread m_dispatcher;

	/**
	 * @param initialCapacity the number of tasks the queue is first sized for
	 * @param threads the number of threads the tasks run on
	 */
	public RunnableScheduler(int initialCapacity, int threads) {
		m_queue = new PriorityQueue<T>(initialCapacity, Comparator.comparingLong(SchedulableRunnable::getNextRun));
		m_threads = threads;
	}

	public synchronized void start() {
		if (m_dispatcher != null) {
			return;
		}
		m_workers = Executors.newFixedThreadPool(m_threads);
		m_dispatcher = new Thread(this::dispatch, "RunnableScheduler");
		m_dispatcher.setDaemon(true);
		m_dispatcher.start();
	}

	/**
	 * Stops dispatching; tasks already handed to a worker finish, queued tasks stay queued.
	 */
	public synchronized void stop() {
		if (m_dispatcher == null) {
			return;
		}
		m_dispatcher.interrupt();
		m_dispatcher = null;
		m_workers.shutdown();
		m_workers = null;
	}

	public synchronized void add(T task) {
		m_queue.add(task);
		notifyAll();
	}

	public synchronized void remove(T task) {
		m_queue.remove(task);
		notifyAll();
	}

	public synchronized void removeAll() {
		m_queue.clear();
		notifyAll();
	}

	private synchronized void dispatch() {
		Thread current = Thread.currentThread();
		try {
			while (m_dispatcher == current) {
				T next = m_queue.peek();
				long wait = next == null ? 0 : next.getNextRun() - System.currentTimeMillis();
				if (next != null && wait <= 0) {
					m_queue.poll();
					m_workers.execute(() -> runTask(next));
				} else {
					// woken early by add, remove or stop
					wait(next == null ? 0 : wait);
				}
			}
		} catch (InterruptedException e) {
			// stopped
		}
	}

	private void runTask(T task) {
		try {
			task.run();
		} catch (RuntimeException e) {
			log.error("Scheduled task failed", e);
		}
	}
}
