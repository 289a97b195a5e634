/*
 * Exposes a task workflow item to Rhino scripts as WorkflowTaskItem. Besides the common getters,
 * it reports whether the task calls an action or starts a workflow, judged by whether
 * scriptModuleName or workflowId is set. It resolves the started workflow through the owning
 * workflow's factory and scans the task's script content for the script modules it uses, returning
 * them to scripts as one wrapped array.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.pkg.PackageHelper;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemTask;

import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSWorkflowItemTask extends JSWorkflowItem implements Scriptable {
    private static final long serialVersionUID = 1L;
    public static final String JS_NAME = "WorkflowTaskItem";
    
	/**
	 * Returns null for null input. Any failure creating or binding the object is rethrown as
	 * EvaluatorException.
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
			throw new EvaluatorException("Cannot create WorkflowTaskItem object : " + e);
		}
		return myObject;
	}

	private WorkflowItemTask getWorkflowItemTask() {
		return ((WorkflowItemTask) m_dbObject);
	}

	@Override
	public String jsGet_name() {
		return getWorkflowItemTask().getDisplayName();
	}

	@Override
	public String jsGet_description() {
		return getWorkflowItemTask().getDescription();
	}

	@Override
	public JSWorkflowItem jsGet_nextItem() {
		WorkflowItem item = getWorkflowItemTask().getOutItem();
		JSWorkflowItem result = (JSWorkflowItem) Definitions
				.newScriptableObject(this, item);
		return result;
	}

	public String jsGet_script() {
		return getWorkflowItemTask().getScriptContent();
	}

	@Override
	public String getClassName() {
		return JS_NAME;
	}
	
	public boolean jsGet_isActionCall() {
		return getWorkflowItemTask().scriptModuleName != null;
	}

    public boolean jsGet_isStartWorkflowCall() {
        return getWorkflowItemTask().workflowId != null;
    }

	public JSWorkflow jsGet_linkedWorkflow() {
    	// A null workflowId means the task starts no workflow, so scripts get null without a
    	// factory lookup. The try also covers the wrapping step, so a failure there is reported as
    	// a fetch failure too.
    	if (getWorkflowItemTask().workflowId != null) {
    		IVSOFactory factory = (IVSOFactory) getWorkflowItemTask().getWorkflow().getFactory();
    		try {
    			Workflow wf = factory.getWorkflowForId(getWorkflowItemTask().workflowId);
	    		return (JSWorkflow) Definitions.newScriptableObject(this, wf);
    		} catch (Exception e) {
    			throw new EvaluatorException("Cannot fetch linked workflow");
    		}
    	}
    	return null;
	}

	public Object jsGet_usedActions() {
		// Collects the modules found in the script. The array below is sized from list.size() but
		// filled from getElements(), so the two counts must agree or the loop overruns the array.
		PackageHelper.PackageCaching list = new PackageHelper.PackageCaching();
		IVSOFactory factory = (IVSOFactory) getWorkflowItemTask().getWorkflow().getFactory();
		try {
			PackageHelper.fillUsedScriptModulesInScript(list, factory, getWorkflowItemTask().getScriptContent());
		} catch (InterruptedException e) {
			throw new EvaluatorException("Interrupted");
		}
		JSScriptModule[] result = new JSScriptModule[list.size()];
		int i=0;
		for (Iterator<?> iter = list.getElements().iterator(); iter.hasNext();) {
			ScriptModule sm = (ScriptModule) iter.next();
			result[i] = (JSScriptModule) Definitions.newScriptableObject(this, sm);
			i++;
		}
		// The finished Java array is passed through Definitions as well, which is why the method
		// returns Object instead of JSScriptModule[].
		return Definitions.newScriptableObject(this, result);
    }

}
