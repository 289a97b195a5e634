package ch.dunes.workflow.engine.mbean;

import ch.dunes.model.debugger.DebugOptions;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.service.workflow.runtime.IExecutionContext;

/**
 * Contract for starting a workflow run from a prepared execution context, optionally under the
 * debugger.
 */
public interface WorkflowTokenExecutor {
	
	/**
	 * 
	 * @param executionContext
	 * @param debugMode if it should be run on debug mode
	 * @param debugOptions the debug options for this execution
	 * @throws DunesServerException
	 */
	public void executeWorkflow(IExecutionContext executionContext, boolean debugMode, DebugOptions debugOptions) 
			throws DunesServerException;
}
