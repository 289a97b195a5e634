package ch.dunes.workflow.engine.mbean.helper;

import java.util.concurrent.CompletableFuture;

/**
 * A result that one thread sets and others wait for, e.g. the end of a workflow handler.
 */
public class FutureResult<V> extends CompletableFuture<V> {

	/**
	 * Sets the result and releases the waiting threads; only the first call counts.
	 */
	public void set(V value) {
		complete(value);
	}
}
