/*
 * Models a waiting item that pauses until an event. The event is supplied through the in-binding
 * named TRIGGER_BINDING_NAME, which createDefaultInputs adds and getWatcherBindingElement finds
 * again.
 */
package ch.dunes.model.workflow;

import ch.dunes.util.CollectionCopyHelper;

/**
 * <P>
 * This class represents workflow waiting for event item.
 * </P>
 */
public class WorkflowItemWaitingEvent extends WorkflowItemWaiting {
	private static final long serialVersionUID = 1L;
	public static final String TRIGGER_BINDING_NAME = "trigger.ref";
	
	/**
	 * Returns the first in-binding whose bind name equals TRIGGER_BINDING_NAME, or null when there
	 * is no in-binding or no match.
	 */
	public BindingElement getWatcherBindingElement() {
		if (getInBinding() != null)
			for (BindingElement be : getInBinding())
				if (be.getBindName().equals(TRIGGER_BINDING_NAME))
					return be;
		return null;
	}
	
	//overrides
	@Override
	public Object clone() {
		// Detached copy: no workflow or out name, and bindings passed through
		// CollectionCopyHelper.deepCopy.
		WorkflowItemWaitingEvent other = new WorkflowItemWaitingEvent();
		other.setDescription(getDescription());
		other.setDisplayName(getDisplayName());
		other.setName(getName());
		other.setPrototypeId(getPrototypeId());
		other.setLocation(getGraphX(), getGraphY());
		other.setOutName(null);
		other.setInBinding(CollectionCopyHelper.deepCopy(getInBinding()));
		other.setOutBinding(CollectionCopyHelper.deepCopy(getOutBinding()));
		other.setWorkflow(null);
		other.setContentMode(getContentMode());
		other.setExceptionBindingName(getExceptionBindingName());
		return other;
	}

	public void createDefaultInputs() {
		// The name matches TRIGGER_BINDING_NAME, so getWatcherBindingElement finds this binding
		// afterwards.
		BindingElement be = new BindingElement(TRIGGER_BINDING_NAME, null, "Trigger");
		be.setDescription("Trigger waiting until specified event before continuing workflow execution.");
		addInBinding(be);
	}
	

}
