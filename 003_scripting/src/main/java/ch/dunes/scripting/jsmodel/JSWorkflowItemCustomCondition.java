/*
 * Exposes a custom condition step to scripts as "WorkflowCustomConditionItem", adding its two
 * branches and its script text to the WorkflowItem view. The parent's accessor is private, so each
 * getter reads through this class's own cast, and the attached model must be a
 * WorkflowItemCustomCondition.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemCustomCondition;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSWorkflowItemCustomCondition extends JSWorkflowItem implements Scriptable
{
    private static final long serialVersionUID = 1L;
    public static final String JS_NAME = "WorkflowCustomConditionItem";


    /**
     * The constructor looked up is "WorkflowCustomConditionItem", which must be registered in the
     * scope for creation to succeed. A null model still gives null.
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


    private WorkflowItemCustomCondition getWorkflowItemCustomCondition()
    {
        return (WorkflowItemCustomCondition) m_dbObject;
    }


    public String jsGet_name()
    {
        return getWorkflowItemCustomCondition().getDisplayName();
    }


    public String jsGet_description()
    {
        return getWorkflowItemCustomCondition().getDescription();
    }


    public JSWorkflowItem jsGet_nextItem()
    {
        WorkflowItem item = getWorkflowItemCustomCondition().getOutItem();
        JSWorkflowItem result = (JSWorkflowItem) Definitions.newScriptableObject(this, item);
        return result;
    }


    /**
     * The true branch is the ordinary out item, so nextItemTrue and nextItem always return the
     * same step.
     */
    public JSWorkflowItem jsGet_nextItemTrue()
    {
        return jsGet_nextItem();
    }


    public JSWorkflowItem jsGet_nextItemFalse()
    {
        // The false branch comes from the alternate out item and is wrapped the same way.
        WorkflowItem item = getWorkflowItemCustomCondition().getAltOutItem();
        JSWorkflowItem result = (JSWorkflowItem) Definitions.newScriptableObject(this, item);
        return result;
    }


    public String jsGet_script()
    {
        return getWorkflowItemCustomCondition().getScriptContent();
    }


    public String getClassName()
   {
       return JS_NAME;
   }
}
