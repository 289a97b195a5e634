package ch.dunes.workflow.engine.mbean;

import ch.dunes.model.dunes.ActionResult;
import ch.dunes.scripting.server.script.AsyncAction;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the actions that scripts call asynchronously, each on a thread of its own pool, and gives
 * the script a handle on the result.
 */
public class AsyncActionExecutor {

	private volatile ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * @return the handle to wait for, read or cancel the action's result
	 */
	public ActionResult executeAsyncAction(AsyncAction action) {
		return new ActionResult(executor.submit(action));
	}

	/**
	 * Interrupts the running actions and refuses new ones until {@link #reset()}.
	 */
	public void shutdownNow() {
		executor.shutdownNow();
	}

	/**
	 * Takes new actions again after a shutdown.
	 */
	public void reset() {
		if (executor.isShutdown()) {
			executor = Executors.newCachedThreadPool();
		}
	}
}
