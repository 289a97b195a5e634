/*
 * Exposes a single workflow step to scripts as a "WorkflowItem" object. A static factory builds
 * the wrapper through the script engine and attaches the model, and the getters read the display
 * name, description and following step from that model.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.workflow.WorkflowItem;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSWorkflowItem extends JSObject implements Scriptable
{
    private static final long serialVersionUID = 1L;
    public static final String JS_NAME = "WorkflowItem";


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


    private WorkflowItem getWorkflowItem()
    {
        return (WorkflowItem) m_dbObject;
    }


    public String jsGet_name()
    {
        return getWorkflowItem().getDisplayName();
    }


    public String jsGet_description()
    {
        return getWorkflowItem().getDescription();
    }


    /**
     * Wraps the step's out item as the next step. The cast requires the wrapper made for that item
     * to be a JSWorkflowItem or one of its subclasses.
     */
    public JSWorkflowItem jsGet_nextItem()
    {
        WorkflowItem item = getWorkflowItem().getOutItem();
        JSWorkflowItem result = (JSWorkflowItem) Definitions.newScriptableObject(this, item);
        return result;
    }


    public String getClassName()
   {
       return JS_NAME;
   }
}
