/*
 * Exposes a ScriptModule to scripts under the name "Action", read-only. The getters return its
 * metadata, its script text, and its version history and parameters as wrapped arrays. The module
 * getter builds a "Module" script object for the action's category. Collections are converted item
 * by item through Definitions.newScriptableObject.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.dunes.VersionHistoryItem;

import java.util.Collection;
import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSScriptModule extends JSObject {
	
	private static final long serialVersionUID = 1L;
	
	public static final String JS_NAME = "Action";
	
	public static JSObject createInstance(Scriptable scope, Object vh) throws EvaluatorException {
		
		if(vh == null){
			return null;
		}
		
		Context ctx = Context.getCurrentContext();
		JSObject myObject = null;
		
		try{
			Object[] args = new Object[]{vh};
			myObject = (JSObject)ctx.newObject(scope, JSScriptModule.JS_NAME, args);
			myObject.setModelObject(vh);
		} catch (Exception e){
			throw new EvaluatorException("Cannot create "+JSScriptModule.JS_NAME+" object : "+e);
		}
		
		return myObject;
	
	}

	private ScriptModule getScriptModule(){
		return (ScriptModule)this.m_dbObject;
	}
	
	public String jsGet_name(){
		return getScriptModule().getName();
	}
	
	public String jsGet_description(){
		return getScriptModule().getDescription();
	}
	
	public String jsGet_version(){
		return getScriptModule().getVersion();
	}
	
	public String jsGet_returnType(){
		return getScriptModule().getResultType();
	}
	
	/**
	 * Reads the script from the module's content object. No loadContent call comes before it,
	 * unlike the resource element wrapper.
	 */
	public String jsGet_script(){
		return getScriptModule().getScriptModuleContent().getScript();
	}
	
	/**
	 * Wraps each version item at the same position it has in iteration order. An empty history
	 * yields an empty array.
	 */
	public Object jsGet_versionHistoryItems(){
		Collection<VersionHistoryItem> all = getScriptModule().getVersionHistory().getVersionHistoryItems();
		
		JSVersionHistoryItem[] result = new JSVersionHistoryItem[all.size()];
		
		int i = 0;
		Iterator<VersionHistoryItem> iter = all.iterator();
		while (iter.hasNext()) {
			result[i] = (JSVersionHistoryItem)Definitions.newScriptableObject(this, iter.next());
			i++;
		}
		
		return Definitions.newScriptableObject(this, result); 	
	}
	
	/**
	 * Each ScriptModuleParameter becomes a JSParameter at the same index. An empty parameter
	 * collection gives an empty array.
	 */
	public Object jsGet_parameters(){
		
		Collection<ScriptModuleParameter> all = getScriptModule().getParameters();
		
		JSParameter[] result = new JSParameter[all.size()];
		
		int i = 0;
		Iterator<ScriptModuleParameter> iter = all.iterator();
		while (iter.hasNext()) {
			result[i] = (JSParameter)Definitions.newScriptableObject(this,iter.next());
			i++;
		}
		
		return Definitions.newScriptableObject(this, result);
	}
	
	/**
	 * Returns the name of this javascript class
	 */
	@Override
	public String getClassName() {
		return JSScriptModule.JS_NAME;
	}
	
	/**
	 * Builds a fresh "Module" object from the category's name and this wrapper's factory instead
	 * of wrapping the category, so every read creates a new object. The category must be non-null,
	 * because its name is read directly.
	 */
	public Object jsGet_module() {
		
		ScriptModuleCategory smc = getScriptModule().getScriptModuleCategory();
		
		Object[] args = new Object[]{smc.getName(), getFactory()};
		Scriptable newModule = Definitions.createNewScriptableObject(this , "Module", args);
		
		return newModule;
	}
	/**
	 * Overrides the script id property to return getID().
	 */
	@Override
	public String jsGet_id( ){
		return this.getID();
	}
}
