/*
 * Wraps a DynamicAsyncFunction so an executor can run it as a Callable; call() forwards to the
 * subclass's delegatedCall().
 */
package ch.dunes.scripting.server.script;

import java.util.concurrent.Callable;

/**
 * Action to be executed by an AsyncActionExecutor.
 */
public abstract class AsyncAction implements Callable<Object> {
    protected DynamicAsyncFunction dynamicAsyncFunction;

    public AsyncAction(DynamicAsyncFunction dynamicAsyncFunction) {
        this.dynamicAsyncFunction = dynamicAsyncFunction;
    }

    public abstract Object delegatedCall();

    public Object call() throws Exception {
        return delegatedCall();
    }
}
