/*
 * Runs a task item's script and reports success as the normal transition carrying the output
 * attributes, or any thrown exception as the exception transition with token and item context. The
 * script's return value is ignored, so results reach the caller only through the outputs
 * collection that the script fills.
 */
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.workflow.ExceptionContext;
import ch.dunes.model.workflow.TransitionType;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.workflow.engine.mbean.WorkflowScriptRunner;
import ch.dunes.workflow.engine.mbean.helper.ExecutionWorkflowTokenAttribute;

import java.util.Collection;

public class WorkflowItemTaskRunner extends AbstractWorkflowItemRunner<WorkflowItemTask> {

	WorkflowScriptRunner runner;

	public WorkflowItemTaskRunner(IVSOFactory workflowFactory) {
		super(workflowFactory);
		this.runner = new WorkflowScriptRunner();
	}

	@Override
	public ActivityResult execute(ActivityContext context, WorkflowToken workflowToken, WorkflowItemTask item,Collection<ExecutionWorkflowTokenAttribute> inputs, Collection<ExecutionWorkflowTokenAttribute> outputs) {
		String display = workflowToken.getDisplayTitle() +  " / '" + item.getDisplayName() + "'("+item.getName()+")";
		ActivityResult result = new ActivityResult();
		try{
			this.log.debug("\tExecution of item : "+display);
			this.runner.execute(context, workflowToken, item, inputs, outputs );
			// Outputs are attached only after the script has returned; if it throws, the result
			// carries no attributes.
			result.setResultAttributes(outputs);
			this.log.debug("\tEND Execution of item : "+display);
			result.setResultTransition(TransitionType.normal);
		}catch(Exception e){
			this.log.warn("Script execution error on workflow : "+display + " : "+e.getMessage());
			this.log.debug("Script execution error stack",e);
			result.setResultTransition(TransitionType.exception);
			result.setException( e, ExceptionContext.create(workflowToken, item));
		}
		return result;
	}

}
