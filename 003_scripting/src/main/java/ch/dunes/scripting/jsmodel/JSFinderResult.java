/*
 * Exposes a FinderResult model to scripts as an "SDKObject". createInstance builds the script
 * object from the result's type and id, then sets the given result as its model. Property reads
 * ask the model's attributes first and fall back to the inherited lookup; writes go into the model
 * whenever one is present.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.sdk.FinderResult;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSFinderResult extends JSObject 
{
	private static final long serialVersionUID = 1L;

	public static final String JS_NAME = "SDKObject";

    public JSFinderResult()
    {

    }
    
    public static JSFinderResult createInstance(Scriptable scope, Object vh) throws EvaluatorException
    {
		if(vh == null){ 
			return null;
		} 
		Context ctx = Context.getCurrentContext();				
    	JSFinderResult myObject = null;
    	try {
    		// A non-FinderResult argument fails this cast, and the catch below wraps that failure
    		// in an EvaluatorException.
    		Object[] args = {((FinderResult) vh).getType(), ((FinderResult) vh).getId()}; 
    		myObject = (JSFinderResult) ctx.newObject(scope, JSFinderResult.JS_NAME, args);
    		myObject.setModelObject(vh);
    	} catch(Exception e) {
    		throw new EvaluatorException("Cannot create SDKObject object : " + e);
    	}
    	return myObject;
    }
    public String getClassName()
    {
        return JS_NAME;
    }
    
    public void jsConstructor(Object type, Object id) {
    	
    	// A null type or id becomes an empty string, so ("VM", null) yields type "VM" and id "".
    	if(type instanceof FinderResult) {
    		setModelObject(type);
    	}
    	else {
        	String strType = type != null ? type.toString() : "";
        	String strId = id != null ? id.toString() : "";
        	setModelObject(new FinderResult(strType,strId));
    	}    	
    }

    protected FinderResult getFinderResult() {
    	return (FinderResult)getDatabaseObject();
    }
    
    public Object get(String att, Scriptable arg1) {
    	if(getFinderResult() != null) {
        	String ret = getFinderResult().get(att);
        	// A null attribute value falls through to the inherited lookup.
        	if(ret != null) {
        		return ret;
        	}
    	}
    	return super.get(att, arg1);
    }
    public void put(String att, Scriptable arg1, Object obj) {
    	if(getFinderResult() != null) {
    		// Values are stored as their toString() text, so a number written here reads back as a
    		// string.
    		getFinderResult().put(att, obj.toString());
    		return;
    	}
		super.put(att, arg1, obj);
    }

    public String jsGet_type() {
    	return getFinderResult().getType();    	
    }
    
    public String jsGet_id() {
    	return getFinderResult().getId();		
    }
    

}
