/*
 * Wraps an SDKTypeDescription as the read-only script type "_PluginTypeDescription", the element
 * type of a module description's types array. Both name and type read getType, so scripts see the
 * same string through either property.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.sdk.SDKTypeDescription;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSSDKTypeDescription extends JSObject {

	private static final long serialVersionUID = 1L;

	public static final String JS_NAME = "_PluginTypeDescription";
	
	/**
	 * Returns null for null input. Otherwise it constructs the registered type with the
	 * description as its argument, attaches it as the model object, and turns any failure into
	 * EvaluatorException.
	 */
	public static JSObject createInstance(Scriptable scope, Object vh) throws EvaluatorException {
		
		if(vh == null){
			return null;
		}
		
		Context ctx = Context.getCurrentContext();
		JSObject myObject = null;
		
		try{
			Object[] args = new Object[]{vh};
			myObject = (JSObject)ctx.newObject(scope, JSSDKTypeDescription.JS_NAME, args);
			myObject.setModelObject(vh);
		} catch (Exception e){
			throw new EvaluatorException("Cannot create "+JSSDKTypeDescription.JS_NAME+" object : "+e);
		}
		
		return myObject;
	
	}
	@Override
	public String getClassName( ) {
		return JSSDKTypeDescription.JS_NAME;
	}
	
	public SDKTypeDescription getSDKTypeDescription(){
		return (SDKTypeDescription)getDatabaseObject();
	}
	
	public String jsGet_name(){
		return getSDKTypeDescription().getType();
	}
	
	public String jsGet_kind(){
		return getSDKTypeDescription().getKind();
	}
	
	public String jsGet_type(){
		return getSDKTypeDescription().getType();
	}
	
	public String jsGet_description(){
		return getSDKTypeDescription().getDescription();
	}
}
