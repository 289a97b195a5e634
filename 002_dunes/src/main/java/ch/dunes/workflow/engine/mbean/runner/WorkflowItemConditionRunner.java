/*
 * Runs a condition item's script and maps its boolean result to the yes or no transition. Any
 * failure becomes an exception transition that carries the error and its token and item context
 * instead of propagating.
 */
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.workflow.ExceptionContext;
import ch.dunes.model.workflow.TransitionType;
import ch.dunes.model.workflow.WorkflowItemCondition;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.workflow.engine.mbean.WorkflowScriptRunner;
import ch.dunes.workflow.engine.mbean.helper.ExecutionWorkflowTokenAttribute;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowItemConditionRunner extends AbstractWorkflowItemRunner<WorkflowItemCondition> {

	private Logger log = LoggerFactory.getLogger(this.getClass().getName());
	
	/**
	 * One script runner is created per runner instance and reused for every execution.
	 */
	WorkflowScriptRunner runner = new WorkflowScriptRunner();

	public WorkflowItemConditionRunner(IVSOFactory workflowFactory) {
		super(workflowFactory);
	}

	@Override
	public ActivityResult execute(ActivityContext context, WorkflowToken token, WorkflowItemCondition item,
			Collection<ExecutionWorkflowTokenAttribute> inputs, Collection<ExecutionWorkflowTokenAttribute> outputs) {
		String display = token.getDisplayTitle() + " / '" + item.getDisplayName() + "'(" + item.getName() + ")"; 		
		
		ActivityResult result = new ActivityResult();

		try {
			log.debug("\tExecution of item : " + display);
			// The script result is cast to Boolean and unboxed, so a null or non-Boolean result
			// throws here and the catch below turns it into an exception transition.
			boolean value = (Boolean) runner.execute(context, token, item, inputs, outputs);
			// Outputs are attached before the transition is chosen. On the failure path no result
			// attributes are set.
			result.setResultAttributes(outputs);
			log.debug("\tEND Execution of item : " + display);
			result.setResultTransition((value) ? TransitionType.yes : TransitionType.no);
		} catch (Exception e) {
			log.warn("Script execution error on workflow : " + display + " : " + e.getMessage());
			log.debug("Script execution error stack", e);
			result.setResultTransition(TransitionType.exception);
			result.setException(e, ExceptionContext.create(token, item));
		}
		return result;
	}
}
