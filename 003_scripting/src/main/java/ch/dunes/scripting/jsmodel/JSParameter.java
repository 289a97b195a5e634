/*
 * Wraps a script module parameter for Rhino scripts as the JavaScript type "Parameter", exposing
 * its name, description and type read-only from the model attached at creation.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.dunes.ScriptModuleParameter;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSParameter extends JSObject implements Scriptable {
    private static final long serialVersionUID = 1L;
    public final static String JS_NAME = "Parameter";

    /**
     * A null model gives null. Otherwise the constructor registered as JS_NAME in scope is called
     * with the model, the model is attached, and any failure becomes an EvaluatorException. The
     * result is typed only as JSObject.
     */
    public static  JSObject createInstance(Scriptable scope, Object vh) throws EvaluatorException {
        
        if (vh == null) // sanity check
            return null; 
            
        Context ctx = Context.getCurrentContext();

        JSObject myObject  = null;

        try {
            Object[] args = {vh};        
            myObject = (JSObject)ctx.newObject(scope, JS_NAME, args);
            myObject.setModelObject(vh);
        } catch (Exception e) {
            throw new EvaluatorException("Cannot create "+JS_NAME+" object : "+e);
        } 
        
        return myObject;
    }
    
    private ScriptModuleParameter getParameter() {
        return (ScriptModuleParameter)m_dbObject;
    }

    /**
     * @return Returns the name.
     */
    public String jsGet_name() {
        return getParameter().getName();
    }

    /**
     * @return Returns the description.
     */
    public String jsGet_description() {
        return getParameter().getDescription();
    }

    /**
     * @return Returns the type.
     */
    public String jsGet_type() {
        return getParameter().getType();
    }
    
    /* (non-Javadoc)
     * @see org.mozilla.javascript.Scriptable#getClassName()
     */
    @Override
    public String getClassName() {
        return JS_NAME;
    }
    
}
