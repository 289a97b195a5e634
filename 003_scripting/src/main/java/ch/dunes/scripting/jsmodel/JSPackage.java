/*
 * Exposes a package model object to Rhino scripts as the JavaScript type "Package". createInstance
 * builds the wrapper through the constructor registered in the scope and then attaches the model,
 * and most property getters read that model back through getPackage. The collection getters turn
 * each policy template, script module (offered as actions), workflow, resource element or
 * configuration element into its own scriptable wrapper and pass the typed array to
 * Definitions.newScriptableObject.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.workflow.Workflow;

import java.util.Collection;
import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSPackage extends JSObject {
    private static final long serialVersionUID = 1L;
    public final static String JS_NAME = "Package";
    
    
    /**
     * A null model gives null instead of a wrapper. Otherwise Rhino's Context.newObject calls the
     * constructor registered under JS_NAME in scope with the model as its only argument, and
     * setModelObject then attaches the model. Any failure, such as no Context entered on this
     * thread or a result that is not a JSPackage, is rethrown as an EvaluatorException carrying
     * the cause's toString.
     */
    public static  JSPackage createInstance(Scriptable scope, Object vh) throws EvaluatorException {
        
        if (vh == null) // sanity check
            return null; 
            
        Context ctx = Context.getCurrentContext();

        JSPackage myObject  = null;

        try {
            Object[] args = {vh};        
            myObject = (JSPackage)ctx.newObject(scope, JS_NAME, args);
            myObject.setModelObject(vh);
        } catch (Exception e) {
            throw new EvaluatorException("Cannot create "+JS_NAME+" object : "+e);
        } 
        
        return myObject;
    }

    
	public String getClassName() {
		return JS_NAME;
	}    
	    
    /**
     * Casts the model attached by setModelObject, so a model of another type makes each caller
     * fail with ClassCastException.
     */
    private ch.dunes.model.pkg.Package getPackage() {
        return (ch.dunes.model.pkg.Package)m_dbObject;
    }

    /**
     * @return Returns the name.
     */
    public String jsGet_name() {
    	return getPackage().getName();
    }
    /**
     * @return Returns the description.
     */
    public String jsGet_description() {
    	return getPackage().getDescription();
    }    
    /**
     * @return Returns the policy templates.
     */
    public Object jsGet_policyTemplates() {

        Collection<PolicyTemplate> all = getPackage().getPolicyTemplates();
		
    	// The array stays null when the collection is null or empty, so Definitions receives null
    	// rather than a zero-length array in that case.
    	JSPolicyTemplate[] result = null;
    	if ((all != null) && (all.size() > 0)) {
    		int ii = 0;
    		// The array is sized from size() before iterating, and ii fills slots in iterator
    		// order, so three templates land at indices 0, 1 and 2.
    		result = new JSPolicyTemplate[all.size()];
    		Iterator<PolicyTemplate> iter = all.iterator();
    		while (iter.hasNext()) {
    			PolicyTemplate elt = iter.next();
    			result[ii] = (JSPolicyTemplate)Definitions.newScriptableObject(this, elt); 
    			ii++;
    		}
    	}
    	return Definitions.newScriptableObject(this, result);

    }    
    /**
     * @return Returns the actions.
     */
    public Object jsGet_actions() {

        Collection<ScriptModule> all = getPackage().getScriptModules();
		
    	JSScriptModule[] result = null;
    	if ((all != null) && (all.size() > 0)) {
    		int ii = 0;
    		result = new JSScriptModule[all.size()];
    		Iterator<ScriptModule> iter = all.iterator();
    		while (iter.hasNext()) {
    			ScriptModule elt = iter.next();
    			result[ii] = (JSScriptModule)Definitions.newScriptableObject(this, elt); 
    			ii++;
    		}
    	}
    	return Definitions.newScriptableObject(this, result);

    }
    /**
     * @return Returns the workflows.
     */
    public Object jsGet_workflows() {

        Collection<Workflow> all = getPackage().getWorkflows();
		
    	JSWorkflow[] result = null;
    	if ((all != null) && (all.size() > 0)) {
    		int ii = 0;
    		result = new JSWorkflow[all.size()];
    		Iterator<Workflow> iter = all.iterator();
    		while (iter.hasNext()) {
    			Workflow elt = iter.next();
    			result[ii] = (JSWorkflow)Definitions.newScriptableObject(this, elt); 
    			ii++;
    		}
    	}
    	return Definitions.newScriptableObject(this, result);

    }    
    /**
     * @return Returns the resource elements.
     */
    public Object jsGet_resourceElements() {

        Collection<ResourceElement> all = getPackage().getResourceElements();
		
    	JSResourceElement[] result = null;
    	if ((all != null) && (all.size() > 0)) {
    		int ii = 0;
    		result = new JSResourceElement[all.size()];
    		Iterator<ResourceElement> iter = all.iterator();
    		while (iter.hasNext()) {
    			ResourceElement elt = iter.next();
    			result[ii] = (JSResourceElement)Definitions.newScriptableObject(this, elt); 
    			ii++;
    		}
    	}
    	return Definitions.newScriptableObject(this, result);

    }
    /**
     * @return Returns the configuration elements.
     */
    public Object jsGet_configurationElements() {

        Collection<ConfigurationElement> all = getPackage().getConfigurationElements();
		
    	JSConfigurationElement[] result = null;
    	if ((all != null) && (all.size() > 0)) {
    		int ii = 0;
    		result = new JSConfigurationElement[all.size()];
    		Iterator<ConfigurationElement> iter = all.iterator();
    		while (iter.hasNext()) {
    			ConfigurationElement elt = iter.next();
    			result[ii] = (JSConfigurationElement)Definitions.newScriptableObject(this, elt); 
    			ii++;
    		}
    	}
    	return Definitions.newScriptableObject(this, result);

    }    
    
    /**
     * Builds "Package : <name>". If reading the name throws, the error goes to
     * IgnoredException.ignore and plain "Package" is returned.
     */
    public String jsGet_valueOf() {
    	String ret = "Package";
    	try {
    		ret += " : "+getPackage().getName();
    	} catch (Throwable e) {
    		IgnoredException.ignore(e);
    	}
    	return ret;
    }

    /**
     * Comes from getID on the base wrapper, not from the package model.
     */
    public String jsGet_id() {
    	return getID();
    }    
    
    /**
     * Deletes through the factory that owns the package, cast to IVSOFactory. Any failure,
     * including a factory of another type, is logged at debug level and rethrown with the cause's
     * message.
     */
    public void jsFunction_remove() {
    	try {
			((IVSOFactory)getPackage().getFactory()).deletePackage(getPackage());
		} catch (Exception ex) {
			log.debug("Unable to remove package", ex);
			throw new EvaluatorException("Unable to remove package, reason : "+ex.getMessage()); 
		}
	}

    public String jsGet_version() {
    	return getPackage().getVersion();
    }

    
}
