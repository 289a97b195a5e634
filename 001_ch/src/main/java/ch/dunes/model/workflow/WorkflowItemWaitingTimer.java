/*
 * Models a waiting item that pauses until a date is reached. The date arrives through the
 * in-binding named TIMER_DATE_BINDING_NAME, which createDefaultInputs adds and
 * getTimerDateBindingElement finds again.
 */
package ch.dunes.model.workflow;

import ch.dunes.util.CollectionCopyHelper;

/**
 * <P>
 * This class represents workflow item which waits for a timer and 
 * continues once the given date is reached.
 * </P>
 */
public class WorkflowItemWaitingTimer extends WorkflowItemWaiting {
	private static final long serialVersionUID = 1L;
	public static final String TIMER_DATE_BINDING_NAME = "timer.date";
	
	/**
	 * Returns the first in-binding whose bind name equals TIMER_DATE_BINDING_NAME, or null when
	 * there is no in-binding or no match.
	 */
	public BindingElement getTimerDateBindingElement() {
		if (getInBinding() != null)
			for (BindingElement be : getInBinding())
				if (be.getBindName().equals(TIMER_DATE_BINDING_NAME))
					return be;
		return null;
	}
	
	//overrides
	@Override
	public Object clone() {
		// Detached copy: no workflow or out name, and bindings passed through
		// CollectionCopyHelper.deepCopy.
		WorkflowItemWaitingTimer other = new WorkflowItemWaitingTimer();
		other.setDescription(getDescription());
		other.setDisplayName(getDisplayName());
		other.setPrototypeId(getPrototypeId());
		other.setName(getName());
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
		// Using TIMER_DATE_BINDING_NAME here is what lets getTimerDateBindingElement find the
		// binding later.
		BindingElement be = new BindingElement(TIMER_DATE_BINDING_NAME, null, "Date");
		be.setDescription("This timer item will wait until date and will continue workflow execution.");
		addInBinding(be);
	}
	
	
	
}
