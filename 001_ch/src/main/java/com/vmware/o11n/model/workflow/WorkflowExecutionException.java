/*
 * Checked exception for failures while starting, waiting on or querying a workflow run; wrapping
 * keeps the cause's message.
 */
package com.vmware.o11n.model.workflow;

/**
 * <p>A WorkflowExecutionException</p>
 */
public class WorkflowExecutionException extends Exception {
	private static final long serialVersionUID = 1L;
	WorkflowExecutionException(Throwable t) {
        super(t.getMessage(), t);
    }
	public WorkflowExecutionException(String message) {
        super(message);
    }
}
