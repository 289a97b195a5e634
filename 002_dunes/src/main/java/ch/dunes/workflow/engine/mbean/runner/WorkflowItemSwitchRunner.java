/*
 * Runs a switch item's script and turns its return value into the token's next transition. The
 * script must return the name of a TransitionType constant. A null result, or any exception thrown
 * while running the script or converting its result, gives the exception transition with token and
 * item context attached. Script failures therefore come back inside the result rather than being
 * thrown from execute.
 */
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.workflow.ExceptionContext;
import ch.dunes.model.workflow.TransitionType;
import ch.dunes.model.workflow.WorkflowItemSwitch;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.workflow.engine.mbean.WorkflowScriptRunner;
import ch.dunes.workflow.engine.mbean.helper.ExecutionWorkflowTokenAttribute;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowItemSwitchRunner extends AbstractWorkflowItemRunner<WorkflowItemSwitch> {

	private Logger log = LoggerFactory.getLogger(this.getClass().getName());
	
	private WorkflowScriptRunner runner;

	public WorkflowItemSwitchRunner(IVSOFactory workflowFactory) {
		super(workflowFactory);
		this.runner = new WorkflowScriptRunner();
	}

	@Override
	public ActivityResult execute(ActivityContext context, WorkflowToken token, WorkflowItemSwitch item, Collection<ExecutionWorkflowTokenAttribute> inputs, Collection<ExecutionWorkflowTokenAttribute> outputs) {
		String display = token.getDisplayTitle() + " / '" + item.getDisplayName() + "'("+item.getName()+")";
		ActivityResult result = new ActivityResult();
		try{
			this.log.debug("\tExecution of item : "+display);
			// The script's result only picks the branch; unlike a task, no output attributes are
			// put into the result here.
			Object returnValue = this.runner.execute(context, token, item, inputs, outputs );
			if (returnValue == null) {
				result.setResultTransition(TransitionType.exception);
				result.setException( new RuntimeException("No expression in the swich statement evaluated to 'true'. Unable to continue workflow execution."), ExceptionContext.create(token, item));
			} else {
				// A value such as "normal" maps to TransitionType.normal, while a non-String value
				// or a name that matches no constant throws here and ends up in the catch below as
				// the exception transition.
				result.setResultTransition( TransitionType.valueOf( (String)returnValue ));
			}
			this.log.debug("\tEND Execution of item : "+display);
		}catch(Exception e){
			this.log.warn("Script execution error on workflow : "+display + " : "+e.getMessage());
			this.log.debug("Script execution error stack",e);
			result.setResultTransition(TransitionType.exception);
			result.setException( e, ExceptionContext.create(token, item));
		}
		return result;
	}

}
