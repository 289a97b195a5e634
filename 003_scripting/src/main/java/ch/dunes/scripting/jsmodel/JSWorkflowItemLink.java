/*
 * Exposes a workflow link item to Rhino scripts under the constructor name WorkflowLinkItem.
 * createInstance builds the script object through the current Context and binds the
 * WorkflowItemLink model object to it, which the jsGet_ getters then read. nextItem and
 * linkedWorkflow wrap related model objects through Definitions, so scripts can step to the
 * following item or into the linked workflow.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemLink;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSWorkflowItemLink extends JSWorkflowItem implements Scriptable {
    private static final long serialVersionUID = 1L;
    public static final String JS_NAME = "WorkflowLinkItem";

	/**
	 * Returns null for a null model object. Otherwise the scope must define a constructor named
	 * JS_NAME, and any failure while constructing or binding is rethrown as EvaluatorException
	 * carrying the cause's text.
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
			throw new EvaluatorException("Cannot create WorkflowLinkItem object : " + e);
		}
		return myObject;
	}

	private WorkflowItemLink getWorkflowItemLink() {
		return ((WorkflowItemLink) m_dbObject);
	}

	@Override
	public String jsGet_name() {
		return getWorkflowItemLink().getDisplayName();
	}

	@Override
	public String jsGet_description() {
		return getWorkflowItemLink().getDescription();
	}

	@Override
	public JSWorkflowItem jsGet_nextItem() {
		WorkflowItem item = getWorkflowItemLink().getOutItem();
		JSWorkflowItem result = (JSWorkflowItem) Definitions
				.newScriptableObject(this, item);
		return result;
	}

	@Override
	public String getClassName() {
		return JS_NAME;
	}
	
	/**
	 * The cast requires Definitions to hand back a JSWorkflow for the linked workflow.
	 */
	public JSWorkflow jsGet_linkedWorkflow() {
		Workflow w = getWorkflowItemLink().getLinkedWorkflow();
		return (JSWorkflow) Definitions.newScriptableObject(this, w);
	}

}
