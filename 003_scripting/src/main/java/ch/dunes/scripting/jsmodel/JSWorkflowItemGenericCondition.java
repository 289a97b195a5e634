/*
 * Exposes a generic condition step to scripts as "WorkflowGenericConditionItem", with a true
 * branch, a false branch and the condition's script text. The parent's accessor is private, so
 * every getter reads through this class's own cast, and the attached model must be a
 * WorkflowItemGenericCondition.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemGenericCondition;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSWorkflowItemGenericCondition extends JSWorkflowItem implements Scriptable
{
    private static final long serialVersionUID = 1L;
    public static final String JS_NAME = "WorkflowGenericConditionItem";


    /**
     * Creation depends on a constructor named "WorkflowGenericConditionItem" in the scope. A null
     * model returns null, and any other failure becomes an EvaluatorException.
     */
    public static JSObject createInstance(Scriptable scope, Object vh) throws EvaluatorException
    {
        if (vh == null) return null;

        Context ctx = Context.getCurrentContext();

        JSObject  myObject = null;
        try
        {
            Object[] args = { vh };
            myObject = (JSObject)ctx.newObject(scope, JS_NAME, args);
            myObject.setModelObject(vh);
        }
        catch (Exception e)
        {
            throw new EvaluatorException("Cannot create " + JS_NAME + " object : " + e);
        }

        return myObject;
    }


    private WorkflowItemGenericCondition getWorkflowItemGenericCondition()
    {
        return (WorkflowItemGenericCondition) m_dbObject;
    }


    public String jsGet_name()
    {
        return getWorkflowItemGenericCondition().getDisplayName();
    }


    public String jsGet_description()
    {
        return getWorkflowItemGenericCondition().getDescription();
    }


    public JSWorkflowItem jsGet_nextItem()
    {
        WorkflowItem item = getWorkflowItemGenericCondition().getOutItem();
        JSWorkflowItem result = (JSWorkflowItem) Definitions.newScriptableObject(this, item);
        return result;
    }


    /**
     * The true branch is the plain out item, so this getter and nextItem always give the same
     * step.
     */
    public JSWorkflowItem jsGet_nextItemTrue()
    {
        return jsGet_nextItem();
    }


    public JSWorkflowItem jsGet_nextItemFalse()
    {
        // The false branch is the alternate out item of the condition.
        WorkflowItem item = getWorkflowItemGenericCondition().getAltOutItem();
        JSWorkflowItem result = (JSWorkflowItem) Definitions.newScriptableObject(this, item);
        return result;
    }


    public String jsGet_script()
    {
        return getWorkflowItemGenericCondition().getScriptContent();
    }


    public String getClassName()
   {
       return JS_NAME;
   }
}
