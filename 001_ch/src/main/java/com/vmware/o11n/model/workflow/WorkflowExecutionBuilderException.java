/*
 * Checked exception for failures while preparing a workflow execution; the wrapping constructor
 * reuses the cause's message.
 */
package com.vmware.o11n.model.workflow;

/**
 * <p>A WorkflowExecutionBuilderException</p>
 */
public class WorkflowExecutionBuilderException extends Exception {
	private static final long serialVersionUID = 1L;
	WorkflowExecutionBuilderException(Throwable t) {
        super(t.getMessage(), t);
    }
	public WorkflowExecutionBuilderException(String message) {
        super(message);
    }
}
