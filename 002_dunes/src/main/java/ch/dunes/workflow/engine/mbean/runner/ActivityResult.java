package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.workflow.ExceptionContext;
import ch.dunes.model.workflow.TransitionType;
import ch.dunes.workflow.engine.mbean.helper.ExecutionWorkflowTokenAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Activity result.
 */
public class ActivityResult {

	private TransitionType resultTranstion;
	private Throwable resultException;
	private String activityStatus;
	private Collection<ExecutionWorkflowTokenAttribute> results;
	private ExceptionContext exceptionContext;

	/**
	 * Instantiates a new activity result.
	 */
	public ActivityResult() {
		this.resultTranstion = TransitionType.normal;
		this.activityStatus = "completed";
		this.results = new ArrayList<ExecutionWorkflowTokenAttribute>();
	}

	public ActivityResult(TransitionType resultTranstion, Throwable resultException, ExceptionContext ctx) {
		super();
		this.resultTranstion = resultTranstion;
		this.resultException = resultException;
		this.activityStatus = "completed";
		this.results = new ArrayList<ExecutionWorkflowTokenAttribute>();
		this.exceptionContext = ctx;
	}

	/**
	 * Gets the result transition.
	 * 
	 * @return the result transition
	 */
	public TransitionType getResultTransition() {
		return resultTranstion;
	}

	/**
	 * Sets the result transition.
	 * 
	 * @param result the new result transition
	 */
	public void setResultTransition(TransitionType result) {
		this.resultTranstion = result;
	}

	/**
	 * Gets the exception
	 * 
	 * @return the exception
	 */
	public Throwable getException() {
		return resultException;
	}

	/**
	 * Sets the exception and its context
	 * 
	 * @param t the exception
	 * @param ctx the exception context
	 */
	public void setException(Throwable t, ExceptionContext ctx) {
		this.resultException = t;
		this.exceptionContext = ctx;
	}

	public ExceptionContext getExceptionContext() {
		return exceptionContext;
	}

	/**
	 * Sets the activity status.
	 * 
	 * @param status the new activity status
	 */
	public void setActivityStatus(String status) {
		this.activityStatus = status;
	}

	/**
	 * Gets the activity status.
	 * 
	 * @return the activity status
	 */
	public String getActivityStatus() {
		return activityStatus;
	}

	/**
	 * Checks if is waiting state.
	 * 
	 * @return true, if is waiting state
	 */
	public boolean isWaitingState() {
		// Both "waiting" and "waiting-signal" count as waiting, and any other status, including
		// null, does not.
		return "waiting".equals(this.activityStatus) || "waiting-signal".equals(this.activityStatus);
	}

	/**
	 * Gets the Item results
	 * 
	 * @return the results stack
	 */
	public Collection<ExecutionWorkflowTokenAttribute> getResultAttributes() {
		// Read-only view. Use setResultAttributes to change the contents.
		return Collections.unmodifiableCollection(results);
	}

	/**
	 * Sets the result attributes.
	 * 
	 * @param objects the new result attributes
	 */
	public void setResultAttributes(Collection<ExecutionWorkflowTokenAttribute> objects) {
		// Replaces the contents rather than adding to them. A null argument leaves the list empty.
		this.results.clear();
		if (objects != null) {
			this.results.addAll(objects);
		}
	}

	@Override
	public String toString() {
		// Leaves out the result attributes and the exception context.
		return "ActivityResult [resultTranstion=" + resultTranstion + ", resultException=" + resultException + ", activityStatus=" + activityStatus + "]";
	}

}
