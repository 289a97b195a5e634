/*
 * Exposes a waiting-timer workflow item to Rhino scripts as WorkflowItemWaitingTimer.
 * createInstance creates the script object through the current Context and binds the
 * WorkflowItemWaitingTimer model object, which the getters then read. nextItem wraps the outgoing
 * item via Definitions so scripts can follow the flow.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemWaitingTimer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSWorkflowItemWaitingTimer extends JSWorkflowItem implements Scriptable {
    private static final long serialVersionUID = 1L;
    public static final String JS_NAME = "WorkflowItemWaitingTimer";
    
	/**
	 * Null input yields null. A constructor for JS_NAME that is missing from the scope, or any
	 * other failure while constructing or binding, becomes an EvaluatorException.
	 */
	public static JSObject createInstance(Scriptable scope, Object vh)
			throws EvaluatorException {
		if (vh == null)
			return null;

		Context ctx = Context.getCurrentContext();
		JSObject myObject = null;
		try {
			Object[] args = { vh };
			myObject = (JSObject) ctx.newObject(scope, JS_NAME, args);
			myObject.setModelObject(vh);
		} catch (Exception e) {
			throw new EvaluatorException("Cannot create " + JS_NAME + " object : " + e);
		}
		return myObject;
	}

	/**
	 * Casts the inherited model object, so every getter depends on a WorkflowItemWaitingTimer
	 * having been bound; any other type throws ClassCastException.
	 */
	private WorkflowItemWaitingTimer getWorkflowItemWaitingTimer() {
		return ((WorkflowItemWaitingTimer) m_dbObject);
	}

	@Override
	public String jsGet_name() {
		return getWorkflowItemWaitingTimer().getDisplayName();
	}

	@Override
	public String jsGet_description() {
		return getWorkflowItemWaitingTimer().getDescription();
	}

	@Override
	public JSWorkflowItem jsGet_nextItem() {
		WorkflowItem item = getWorkflowItemWaitingTimer().getOutItem();
		JSWorkflowItem result = (JSWorkflowItem) Definitions
				.newScriptableObject(this, item);
		return result;
	}

	@Override
	public String getClassName() {
		return JS_NAME;
	}
}
