/*
 * Runs a decision element of a workflow, whose outcome picks the yes, no or exception transition.
 * When the element refers to another workflow, execute returns a CallWorkflowResult describing the
 * call, and resume later runs the script with the called workflow's result attributes as inputs.
 * When it refers to a script module, the module's script is copied onto the item and run at once.
 * Both paths end in executeScript, where the script's Boolean result is mapped onto a transition.
 */
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.workflow.ExceptionContext;
import ch.dunes.model.workflow.ScriptModuleReferenceElement;
import ch.dunes.model.workflow.TransitionType;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItemDecisionActivity;
import ch.dunes.model.workflow.WorkflowReferenceElement;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.workflow.engine.mbean.ScriptExecutionException;
import ch.dunes.workflow.engine.mbean.WorkflowScriptRunner;
import ch.dunes.workflow.engine.mbean.helper.ExecutionWorkflowTokenAttribute;

import com.vmware.o11n.model.workflow.WorkflowExecutionException;
import com.vmware.o11n.service.workflow.runtime.IExecutionContext;

import java.util.Collection;

/**
 * Class representing a decision that is implemented with scripting.
 * 
 * @see WorkflowScriptRunner
 * 
 */
public class WorkflowItemDecisionActivityRunner extends AbstractWorkflowItemRunner<WorkflowItemDecisionActivity> {

	/**
	 * One script runner per runner instance, shared by execute and resume through executeScript.
	 */
	private final WorkflowScriptRunner scriptRunner = new WorkflowScriptRunner();

	public WorkflowItemDecisionActivityRunner(IVSOFactory workflowFactory) {
		super(workflowFactory);
	}

	/**
	 * Any exception thrown in any branch is caught below and reported as an exception transition
	 * carrying the token and item, so this method returns a result instead of throwing.
	 */
	@Override
	public ActivityResult execute(ActivityContext context, WorkflowToken token, WorkflowItemDecisionActivity item,
			Collection<ExecutionWorkflowTokenAttribute> inputs, Collection<ExecutionWorkflowTokenAttribute> outputs) {

		ActivityResult result = new ActivityResult();

		try {

			// Call the referenced workflow:
			if (item.getReferenceElement() instanceof WorkflowReferenceElement) {
				final Workflow currWorkflow = ((WorkflowReferenceElement) item.getReferenceElement())
						.getReferencedElement(context.getFactory());

				// Load the workflow items while the workflow is in memory:
				currWorkflow.getWorkflowItems();

				// Only the referenced id goes to the engine, not the loaded workflow object; the
				// caller's principal, session, tenant, ancestor and trace ids are passed through,
				// the current token id serves as execution identifier, and this element's inputs
				// become the arguments.
				return new CallWorkflowResult(new IExecutionContext() {

					private static final long serialVersionUID = 1L;

					public boolean isCheckpointingEnabled() {
						// Checkpointing is reported as enabled for every call made this way.
						return true;
					}

					/**
					 * Workflow id of the workflow to be called
					 */
					@Override
					public String getWorkflowId() {
						return item.getReferenceElement().getReferencedId();
					}

					@Override
					public String getPrincipalSessionId() {
						return context.getPrincipalSessionId();
					}

					@Override
					public String getPrincipal() {
						return context.getPrincipal();
					}

					@Override
					public String getExecutionIdentifier() {
						return token.getId();
					}

					@Override
					public Collection<ExecutionWorkflowTokenAttribute> getArguments() {
						return inputs;
					}

					@Override
					public String getTenantId() {
						return context.getTenantId();
					}

					@Override
					public String getAncestorIdentifier() {
						return context.getAncestorTokenId();
					}

					@Override
					public String getTraceId() {
						return context.getTraceId();
					}
				});
			}

			else if (item.getReferenceElement() instanceof ScriptModuleReferenceElement) {
				// Invoke scriptModule:
				ScriptModule scriptModule = (ScriptModule) item.lookupReferenceElement(context.getFactory());
				String script = scriptModule.getScriptModuleContent().getScript();
				// The script runner receives only the item, so the module's script must be stored
				// on it before running.
				item.setScriptContent(script);

				return executeScript(context, token, item, inputs, outputs);
			} else {
				// Any other reference element type ends here, including a null reference, since
				// instanceof is false for null in both tests above.
				result.setResultTransition(TransitionType.exception);
				result.setException(
						new WorkflowExecutionException("Not supported reference element " + item.getReferenceElement()),
						ExceptionContext.create(token, item));
				return result;
			}

		} catch (Exception e) {
			result.setResultTransition(TransitionType.exception);
			result.setException(e, ExceptionContext.create(token, item));
			return result;
		}
	}

	/**
	 * Called when the referenced workflow returns: its result attributes, not this element's
	 * original inputs, become the script's inputs.
	 */
	@Override
	public ActivityResult resume(ActivityResult innerResult, ActivityContext context, WorkflowToken token, final WorkflowItemDecisionActivity item,
			Collection<ExecutionWorkflowTokenAttribute> outputs) {
		Collection<ExecutionWorkflowTokenAttribute> resultAttributes = innerResult.getResultAttributes();
		return executeScript(context, token, item, resultAttributes, outputs);
	}

	/**
	 * Executes the script with the given inputs and outputs attributes.
	 * 
	 * The boolean value returned by the script selects the yes or no transition out of this element, see {@link TransitionType}.
	 * 
	 * @param context
	 *            the script execution context
	 * @param token
	 *            the current workflow token
	 * @param item
	 *            the current workflow item
	 */
	private ActivityResult executeScript(ActivityContext context, WorkflowToken token, WorkflowItemDecisionActivity item,
			Collection<ExecutionWorkflowTokenAttribute> inputs, Collection<ExecutionWorkflowTokenAttribute> outputs) {

		Boolean value;

		try {
			// next line throws ScriptExecutionException

			value = (Boolean) scriptRunner.execute(context, token, item, inputs, outputs);

		} catch (ScriptExecutionException e) {

			// A script failure is returned as an exception transition rather than propagated to
			// the caller.
			return new ActivityResult(TransitionType.exception, e, ExceptionContext.create(token, item));
		}

		final ActivityResult result = new ActivityResult();
		// The outputs collection passed in is handed back as the result attributes.
		result.setResultAttributes(outputs);
		// For example, a script returning true leads to the yes transition and false to the no
		// transition.
		result.setResultTransition(value.booleanValue() ? TransitionType.yes : TransitionType.no);
		return result;
	}

}
