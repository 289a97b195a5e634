/*
 * Base for runners that execute one kind of workflow item against a token. Subclasses implement
 * execute, which receives the activity context, the token, the item and the input and output
 * attribute collections, and returns an ActivityResult. Unless overridden, resume hands back the
 * inner result unchanged and cleanUpAfterException does nothing. Subclasses share the factory
 * given at construction and a logger named after their own class.
 */
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.workflow.engine.mbean.helper.ExecutionWorkflowTokenAttribute;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractWorkflowItemRunner<T extends WorkflowItem> {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	private final IVSOFactory workflowFactory;

	public AbstractWorkflowItemRunner(IVSOFactory workflowFactory) {
		this.workflowFactory = workflowFactory;
	}

	public IVSOFactory getWorkflowFactory() {
		return workflowFactory;
	}

	public abstract ActivityResult execute(ActivityContext context, WorkflowToken token, T item, Collection<ExecutionWorkflowTokenAttribute> inputs, Collection<ExecutionWorkflowTokenAttribute> outputs);

	public ActivityResult resume(ActivityResult innerResult, ActivityContext context, WorkflowToken token, T item, Collection<ExecutionWorkflowTokenAttribute> outputs) {
		return innerResult;
	}

	public void cleanUpAfterException(WorkflowToken token) {

	}
}
