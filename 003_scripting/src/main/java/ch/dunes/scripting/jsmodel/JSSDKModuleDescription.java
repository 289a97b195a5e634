/*
 * Wraps a plugin ModuleInfo as the script type "_PluginModuleDescription", exposing its name,
 * description and version. The types getter turns each declared SDKTypeDescription into a
 * JSSDKTypeDescription, so scripts can move from a module to its types.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKTypeDescription;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSSDKModuleDescription extends JSObject {
	
	private static final long serialVersionUID = 1L;

	public static final String JS_NAME = "_PluginModuleDescription";
	
	public static JSObject createInstance(Scriptable scope, Object vh) throws EvaluatorException {
		
		if(vh == null){
			return null;
		}
		
		Context ctx = Context.getCurrentContext();
		JSObject myObject = null;
		
		try{
			Object[] args = new Object[]{vh};
			myObject = (JSObject)ctx.newObject(scope, JSSDKModuleDescription.JS_NAME, args);
			myObject.setModelObject(vh);
		} catch (Exception e){
			throw new EvaluatorException("Cannot create "+JSSDKModuleDescription.JS_NAME+" object : "+e);
		}
		
		return myObject;
	
	}

	@Override
	public String getClassName( ) {
		return JSSDKModuleDescription.JS_NAME;
	}

	/**
	 * Reads the model through getDatabaseObject. The method is public, so Java callers can get the
	 * ModuleInfo back from the wrapper.
	 */
	public ModuleInfo getModuleInfo(){
		return (ModuleInfo)getDatabaseObject();
	}
	
	public String jsGet_name(){
		return getModuleInfo().getModuleName();
	}
	
	public String jsGet_description(){
		return getModuleInfo().getModuleDescription();
	}
	
	public String jsGet_version(){
		return getModuleInfo().getModuleVersion();
	}
	
	/**
	 * Builds an array of the same length as the declared types and wraps each entry at its index.
	 * The array itself is then wrapped. getDeclaredSDKTypes must not return null, because its
	 * length is read directly.
	 */
	public Object jsGet_types(){
		SDKTypeDescription[] sdkTypes = getModuleInfo().getDeclaredSDKTypes();
		
		JSSDKTypeDescription[] result = new JSSDKTypeDescription[sdkTypes.length];
		
		for(int i=0 ; i < sdkTypes.length ; i++){
			SDKTypeDescription sdkType = sdkTypes[i];
			result[i] = (JSSDKTypeDescription)Definitions.newScriptableObject(this, sdkType);
		}
		
		return Definitions.newScriptableObject(this , result);
	}
}
