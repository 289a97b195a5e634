package ch.dunes.model.workflow;

/**
 * <P>
 * This is the base class for all waiting items.
 * </P>
 */
public abstract class WorkflowItemWaiting extends WorkflowItem {
	private static final long serialVersionUID = 1L;
}
