package ch.dunes.model.dunes;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Class representing the result of a started action,
 * wrapping the future result of the action.
 */
public class ActionResult {
	
	/**
	 * Stays null with the no-argument constructor, and get, isDone and cancel then throw
	 * NullPointerException.
	 */
	private Future<Object> futureResult = null;
	
	public ActionResult() {
		// nothing to do
	}
	
	public ActionResult(Future<Object> futureResult) {
		super();
		this.futureResult = futureResult;
	}

	/**
	 * Retrieves result and wait for completion if action is
	 * not completed.
	 * @return result of started action
	 * @throws InterruptedException
	 * @throws ExecutionException
	 */
	public Object get() throws InterruptedException, ExecutionException {
		// Blocks until the action finishes. It throws ExecutionException if the action failed and
		// InterruptedException if the waiting thread is interrupted.
		return this.futureResult.get();
	}
	
	/**
	 * Checks if action is done.
	 * @return true if action is done (e.g. future is completed)
	 */
	public boolean isDone() {
		return this.futureResult.isDone();
	}
	
	/**
	 * Cancels the execution of the started action
	 * @param mayInterruptIfRunning should be interrupted if already running?
	 * 							true to interrupt; false to allow to finish
	 * @return true if action could be canceled.
	 * 			false if action was already completed
	 */
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Returns false if the action has already completed or been cancelled.
		return this.futureResult.cancel(mayInterruptIfRunning);
	}

	
	
	
}
