/*
 * Exposes an input step to scripts as "WorkflowInputItem", with the same name, description and
 * nextItem properties as WorkflowItem. The parent's accessor is private, so each getter reads
 * through a cast to WorkflowItemInput.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemInput;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSWorkflowItemInput extends JSWorkflowItem implements Scriptable
{
    private static final long serialVersionUID = 1L;
    public static final String JS_NAME = "WorkflowInputItem";


    /**
     * Fails with an EvaluatorException if "WorkflowInputItem" is not a constructor in the scope. A
     * null model returns null.
     */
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


    private WorkflowItemInput getWorkflowItemInput()
    {
        return (WorkflowItemInput) m_dbObject;
    }


    public String jsGet_name()
    {
        return getWorkflowItemInput().getDisplayName();
    }


    public String jsGet_description()
    {
        return getWorkflowItemInput().getDescription();
    }


    /**
     * The next step is the input step's out item, wrapped the same way as in the parent class.
     */
    public JSWorkflowItem jsGet_nextItem()
    {
        WorkflowItem item = getWorkflowItemInput().getOutItem();
        JSWorkflowItem result = (JSWorkflowItem) Definitions.newScriptableObject(this, item);
        return result;
    }


    public String getClassName()
   {
       return JS_NAME;
   }
}
