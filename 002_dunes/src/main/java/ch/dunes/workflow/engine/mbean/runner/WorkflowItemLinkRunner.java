/*
 * Runs a link item by returning a CallWorkflowResult that describes a call to the linked workflow.
 * The result carries the caller's session, principal, trace id, ancestor token, tenant and the
 * current token id, plus the inputs. The credential flag is only stored and read through its
 * accessors; execute does not use it.
 */
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.workflow.WorkflowItemLink;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.workflow.engine.mbean.ExecutionContext;
import ch.dunes.workflow.engine.mbean.helper.ExecutionWorkflowTokenAttribute;

import java.util.Collection;

public class WorkflowItemLinkRunner extends AbstractWorkflowItemRunner<WorkflowItemLink> {

	private boolean hasCredentialChanged = false;

	public WorkflowItemLinkRunner(IVSOFactory workflowFactory) {
        super(workflowFactory);
    }

    @Override
    public ActivityResult execute(ActivityContext context, WorkflowToken token, WorkflowItemLink item,
            Collection<ExecutionWorkflowTokenAttribute> inputs, Collection<ExecutionWorkflowTokenAttribute> outputs) {

		// Nothing runs here, and outputs are ignored. The current token id follows the ancestor id
		// so the called workflow can refer back to this token.
		return new CallWorkflowResult(new ExecutionContext(context.getPrincipalSessionId(), context.getPrincipal(),
				item.getLinkedWorkflowId(), context.getTraceId(), context.getAncestorTokenId(), token.getId(),
				context.getTenantId(), inputs));
    }

	public boolean hasCredentialChanged() {
		return hasCredentialChanged;
	}

	public void setHasCredentialChanged(boolean hasCredentialchanged) {
		this.hasCredentialChanged = hasCredentialchanged;
	}

}
