/*
 * Exposes a waiting-event workflow item to Rhino scripts as WorkflowItemWaitingEvent.
 * createInstance constructs the script object in the given scope and binds the
 * WorkflowItemWaitingEvent model object, which the getters then read. nextItem wraps the item's
 * outgoing item via Definitions so scripts can follow the flow.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemWaitingEvent;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSWorkflowItemWaitingEvent extends JSWorkflowItem implements Scriptable {
    private static final long serialVersionUID = 1L;
    public static final String JS_NAME = "WorkflowItemWaitingEvent";
    
	/**
	 * Null input yields null. A constructor for JS_NAME that is missing from the scope, or any
	 * other construction failure, becomes an EvaluatorException.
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
	 * Casts the inherited model object, so binding a different model type makes every getter fail
	 * with ClassCastException.
	 */
	private WorkflowItemWaitingEvent getWorkflowItemWaitingEvent() {
		return ((WorkflowItemWaitingEvent) m_dbObject);
	}

	@Override
	public String jsGet_name() {
		return getWorkflowItemWaitingEvent().getDisplayName();
	}

	@Override
	public String jsGet_description() {
		return getWorkflowItemWaitingEvent().getDescription();
	}

	@Override
	public JSWorkflowItem jsGet_nextItem() {
		WorkflowItem item = getWorkflowItemWaitingEvent().getOutItem();
		JSWorkflowItem result = (JSWorkflowItem) Definitions
				.newScriptableObject(this, item);
		return result;
	}

	@Override
	public String getClassName() {
		return JS_NAME;
	}
}
