/*
 * Exposes a multiple-call workflow item to Rhino scripts as WorkflowMultipleCallItem. After
 * createInstance binds the WorkflowItemSubElements model object, the getters read it.
 * linkedWorkflows resolves each local sub element's workflow id through the owning workflow's
 * factory and wraps the result for scripts.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemSubElement;
import ch.dunes.model.workflow.WorkflowItemSubElements;

import java.util.Collection;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSWorkflowItemSubElements extends JSWorkflowItem implements Scriptable {
    private static final long serialVersionUID = 1L;
    public static final String JS_NAME = "WorkflowMultipleCallItem";

	/**
	 * Same contract as the other item wrappers: null in gives null out, and construction or
	 * binding failures surface as EvaluatorException naming JS_NAME.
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

	private WorkflowItemSubElements getWorkflowItemSubElement() {
		return ((WorkflowItemSubElements) m_dbObject);
	}

	@Override
	public String jsGet_name() {
		return getWorkflowItemSubElement().getDisplayName();
	}

	@Override
	public String jsGet_description() {
		return getWorkflowItemSubElement().getDescription();
	}

	@Override
	public JSWorkflowItem jsGet_nextItem() {
		WorkflowItem item = getWorkflowItemSubElement().getOutItem();
		JSWorkflowItem result = (JSWorkflowItem) Definitions
				.newScriptableObject(this, item);
		return result;
	}

	@Override
	public String getClassName() {
		return JS_NAME;
	}
	
	/**
	 * Returns the linked workflows of a sub workflow item; entries for remote
	 * sub elements are left null
	 */
	public JSWorkflow[] jsGet_linkedWorkflows() {
		Collection<WorkflowItemSubElement> all = getWorkflowItemSubElement().getWfItemSubElements();
		
		JSWorkflow[] result = new JSWorkflow[all.size()];
		// The index advances for every element, remote or not, so slot positions follow the
		// collection's iteration order. With three elements where the second is remote, the result
		// is [wf0, null, wf2].
		int i=0;
		for (WorkflowItemSubElement element : all) {
			String wfId = element.getLinkedWorkflowId();
			if (!element.isRemote()) {
				Workflow wf = findWorkflowForId(wfId);
				result[i] = (JSWorkflow) Definitions.newScriptableObject(this, wf);				
			}
			i++;
		}
		return result;
	}
	
	private Workflow findWorkflowForId(String id) throws EvaluatorException {
		// The factory cast sits outside the try, so a factory that is not an IVSOFactoryClient
		// fails with ClassCastException rather than the server error below. Lookup failures are
		// reported without their cause.
		IVSOFactoryClient factory = (IVSOFactoryClient) 
			getWorkflowItemSubElement().getWorkflow().getFactory();
		try {				
			Workflow wf = factory.getWorkflowForId(id);
			return wf;
		} catch (Exception e) {
			throw new EvaluatorException("Server error, cannot find workflow");
		}		
	}
}
