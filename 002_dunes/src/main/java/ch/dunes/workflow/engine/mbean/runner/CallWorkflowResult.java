/*
 * Starts as a normal, completed ActivityResult with no result attributes, and also holds the
 * execution context it was built with.
 */
package ch.dunes.workflow.engine.mbean.runner;

import com.vmware.o11n.service.workflow.runtime.IExecutionContext;

public class CallWorkflowResult extends ActivityResult {

	private final IExecutionContext executionContext;

	public CallWorkflowResult(IExecutionContext context) {
		this.executionContext = context;
	}

	public IExecutionContext getExecutionContext() {
		return executionContext;
	}

}
