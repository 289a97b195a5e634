/*
 * Lets scripts build tag queries as "TagQuery". A script constructs an empty TagQuery, then adds
 * conditions through hasTag or hasGlobalTag, and each call adds to the same wrapped query.
 * toString returns the query's own text form.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.tagging.TagQuery;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * Script object to query for tagged objects
 */	
public class JSTagQuery extends JSObject {

    public static final String JS_NAME = "TagQuery";
    private static final long serialVersionUID = 1L;

    /**
     * Returns the name of this javascript class
     */
    @Override
    public String getClassName() {
        return JS_NAME;
    }

    /**
     * Returns null for null input. Otherwise it constructs the registered type with tq as its
     * argument, casts the result to JSTagQuery and attaches tq. Failures become
     * EvaluatorException.
     */
    public static JSTagQuery createInstance(
			 	Scriptable scope, Object tq) throws EvaluatorException {
        if (tq == null) {
            return null;
        }
        Context ctx = Context.getCurrentContext();

        JSTagQuery jsQuery = null;
        try {
            Object[] args = new Object[]{tq};
            jsQuery = (JSTagQuery) ctx.newObject(scope, JS_NAME, args);
            jsQuery.setModelObject(tq);
        } catch (Exception e) {
            throw new EvaluatorException("Cannot create Crendential object : " + e);
        }

        return jsQuery;
	}

	public void jsConstructor(){
			this.setModelObject(new TagQuery());
	}
	
	private TagQuery getTagQuery(){
		return (TagQuery) m_dbObject;
	}
	
   
    /**
     * The tag name is required. The value is optional: null or the text "undefined" becomes null
     * before it reaches the query. The method returns nothing, so calls cannot be chained in a
     * script.
     */
    public void jsFunction_hasTag(String tag, String value) throws EvaluatorException {
    	definedOrFail(tag);
    	String jValue = definedOrNull(value);
    	
    	getTagQuery().hasTag(tag, jValue);
	}
    
    public void jsFunction_hasGlobalTag(String tag, String value) throws EvaluatorException {
    	definedOrFail(tag);
    	String jValue = definedOrNull(value);
    	
    	getTagQuery().hasGlobalTag(tag, jValue);
	}
    
    /**
     * Rhino converts an undefined argument to the string "undefined" for a String parameter, so
     * that literal counts as missing. This throws IllegalArgumentException, not
     * EvaluatorException.
     */
    private void definedOrFail(String jsVar) {
    		if ((jsVar == null) || (jsVar.equals("undefined"))) {
    			throw new IllegalArgumentException("Invalid tag name. Tag name cannot be null or undefined.");
    		}
    	}

    private String definedOrNull(String value) {
    	String jValue = value;
    	if ((value == null) || (value.equals("undefined"))) {
    		jValue = null;
    	}
    	return jValue;
    }
    
    @Override
    public String toString(){
    	return getTagQuery().toString();
    }
    
}
