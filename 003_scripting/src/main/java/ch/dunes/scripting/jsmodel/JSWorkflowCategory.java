/*
 * Exposes a workflow category model object to Rhino scripts as a scriptable object named by
 * JS_NAME, with read-only properties through the jsGet_ getters. createInstance builds the wrapper
 * through the current Context and then attaches the model object, which each getter casts back to
 * WorkflowCategory. Collections of workflows or subcategories are wrapped one element at a time
 * through Definitions.newScriptableObject, and the filled array is wrapped again before it is
 * returned.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSWorkflowCategory extends JSObject
{
    private static final long serialVersionUID = 1L;
    public static final String JS_NAME = "WorkflowCategory";


    /**
     * Returns null for a null model object. Any exception from newObject or the cast is rethrown
     * as an EvaluatorException carrying the cause's text. A Context must be current on the calling
     * thread.
     */
    public static JSObject createInstance(Scriptable scope, Object vh) throws EvaluatorException
    {
        if (vh == null) return null;

        Context ctx = Context.getCurrentContext();

        JSObject  myObject = null;
        try
        {
            Object[] args = { vh };
            // The script-side name passed here must match what getClassName returns.
            myObject  = (JSObject)ctx.newObject(scope, JS_NAME, args);
            myObject.setModelObject(vh);
        }
        catch (Exception e)
        {
            throw new EvaluatorException("Cannot create " + JS_NAME + " object : " + e);
        }

        return myObject;
    }


    private WorkflowCategory getWorkflowCategory()
    {
        return (WorkflowCategory) m_dbObject;
    }


    public String jsGet_name()
    {
        return getWorkflowCategory().getName();
    }


    public String jsGet_description()
    {
        return getWorkflowCategory().getDescription();
    }


    public String jsGet_path()
    {
        return getWorkflowCategory().getPath();
    }


    /**
     * Only the workflows directly in this category; see jsGet_allWorkflows for the whole subtree.
     */
    public Object jsGet_workflows() 
    {
        Collection<Workflow> all = getWorkflowCategory().getWorkflows();
        
        JSWorkflow[] result = new JSWorkflow[all.size()];
        int i = 0;
        for(Iterator<Workflow> iter = all.iterator(); iter.hasNext();)
        {
            Workflow w = iter.next();
            result[i] = (JSWorkflow)Definitions.newScriptableObject(this, w);
            i++;
        }

        return Definitions.newScriptableObject(this, result);
    }


    /**
     * Collects the subtree depth-first: this category's workflows first, then each subcategory's
     * in iteration order. For example, 2 workflows here plus 3 in one subcategory give a 5-element
     * array.
     */
    public Object jsGet_allWorkflows() 
    {
        Collection<Workflow> all = new Vector<Workflow>();
        
        fillWorkflows(all, getWorkflowCategory());
        JSWorkflow[] result = new JSWorkflow[all.size()];
        int i = 0;
        for(Iterator<Workflow> iter = all.iterator(); iter.hasNext();)
        {
            Workflow w = iter.next();
            result[i] = (JSWorkflow)Definitions.newScriptableObject(this, w);
            i++;
        }

        return Definitions.newScriptableObject(this, result);
    }


    /**
     * Appends rather than replaces, so the caller passes one shared collection that the recursion
     * keeps filling.
     */
    private void fillWorkflows(Collection<Workflow> workflows, WorkflowCategory category)
    {
        Collection<Workflow> all = category.getWorkflows();
        workflows.addAll(all);

        Collection<WorkflowCategory> sub = category.getWorkflowCategorys();
        for(Iterator<WorkflowCategory> iter = sub.iterator(); iter.hasNext();)
            fillWorkflows(workflows, iter.next());
    }


    public Object jsGet_subCategories() 
    {
        Collection<WorkflowCategory> subs = getWorkflowCategory().getWorkflowCategorys();
        
        JSWorkflowCategory[] result = new JSWorkflowCategory[subs.size()];
        int i = 0;
        for(Iterator<WorkflowCategory> iter = subs.iterator(); iter.hasNext();)
        {
            WorkflowCategory wfc = iter.next();
            result[i] = (JSWorkflowCategory)Definitions.newScriptableObject(this, wfc);
            i++;
        }

        return Definitions.newScriptableObject(this, result);
    }


    public JSWorkflowCategory jsGet_parent()
    {
        WorkflowCategory parent = getWorkflowCategory().getParentWorkflowCategory();
        return (JSWorkflowCategory) Definitions.newScriptableObject(this, parent);
    }


    public String getClassName()
	{
		return JS_NAME;
	}
}
