package ch.dunes.workflow.engine.mbean;

import ch.dunes.workflow.engine.mbean.helper.WorkflowHandler;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs workflow handlers on a fixed pool of threads. Handlers wait in a bounded queue while all
 * threads are busy; when the queue is full too, a handler is refused.
 */
public class WorkflowHandlerExecutor {

	private static final int THREADS = 200;
	private static final int QUEUE_CAPACITY = 10000;

	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(THREADS, THREADS, 0L, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<Runnable>(QUEUE_CAPACITY));

	/**
	 * Queues the handler and gives it the future of its run, through which it can be interrupted.
	 * 
	 * @throws RejectedExecutionException
	 *             when the queue is full or the executor is shut down
	 */
	public void executeWorkflowHandler(WorkflowHandler handler) {
		handler.setFuture(executor.submit(handler));
	}

	/**
	 * @return the number of handlers running
	 */
	public int getExecutorThreadCount() {
		return executor.getActiveCount();
	}

	/**
	 * @return the number of handlers waiting for a thread
	 */
	public int getExecutorQueueSize() {
		return executor.getQueue().size();
	}

	/**
	 * Interrupts the running handlers and drops the waiting ones.
	 */
	public void shutdownNow() {
		executor.shutdownNow();
	}
}
