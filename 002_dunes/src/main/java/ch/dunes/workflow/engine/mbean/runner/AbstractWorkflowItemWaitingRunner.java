/*
 * Base for runners of waiting items, adding the signal scheduler and a lookup of attributes by
 * name.
 */
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.workflow.WorkflowItemWaiting;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.workflow.engine.mbean.helper.ExecutionWorkflowTokenAttribute;
import ch.dunes.workflow.signal.mbean.IWorkflowSignalScheduler;

import java.util.Collection;

public abstract class AbstractWorkflowItemWaitingRunner<T extends WorkflowItemWaiting> extends AbstractWorkflowItemRunner<T> {

	protected IWorkflowSignalScheduler workflowSignalScheduler;

	public AbstractWorkflowItemWaitingRunner(IVSOFactory workflowFactory, IWorkflowSignalScheduler workflowSignalScheduler) {
		super(workflowFactory);
		this.workflowSignalScheduler = workflowSignalScheduler;
	}

	/**
	 * Returns the first attribute whose name equals name, in the collection's iteration order. It
	 * returns null when nothing matches or the collection is empty. name must not be null, because
	 * equals is called on it.
	 */
	protected WorkflowTokenAttribute findAttribute(String name, Collection<ExecutionWorkflowTokenAttribute> atts) {
		for (WorkflowTokenAttribute attr : atts) {
			if (name.equals(attr.getName())) {
				return attr;
			}
		}
		return null;
	}

}
