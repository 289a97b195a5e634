/*
 * Exposes the end step of a workflow to scripts as "WorkflowItemEnd". The name is a fixed "End",
 * the description comes from the attached WorkflowItemEnd, and nextItem is inherited from
 * JSWorkflowItem.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.workflow.WorkflowItemEnd;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSWorkflowItemEnd extends JSWorkflowItem implements Scriptable
{
    private static final long serialVersionUID = 1L;
    public static final String JS_NAME = "WorkflowItemEnd";


    public static JSObject createInstance(Scriptable scope, Object vh) throws EvaluatorException
    {
        if (vh == null) return null;

        Context ctx = Context.getCurrentContext();

        JSObject  myObject = null;
        try
        {
            Object[] args = { vh };
            myObject  = (JSObject)ctx.newObject(scope, JS_NAME, args);
            myObject.setModelObject(vh);
        }
        catch (Exception e)
        {
            throw new EvaluatorException("Cannot create " + JS_NAME + " object : " + e);
        }

        return myObject;
    }


    private WorkflowItemEnd getWorkflowItemEnd()
    {
        return (WorkflowItemEnd) m_dbObject;
    }


    /**
     * Does not read the model, so it returns "End" even when the step has its own display name.
     */
    public String jsGet_name()
    {
        return "End";
    }


    public String jsGet_description()
    {
        return getWorkflowItemEnd().getDescription();
    }


    public String getClassName()
   {
       return JS_NAME;
   }
}
