/*
 * Exposes a policy model to Rhino scripts as the JavaScript type "Policy". Tagged policy items
 * give access to their objects by tag, as a list, or as a tag-to-event-names table. Lifecycle
 * calls and credential changes go through the policy's owning factory, while attribute access goes
 * to an IPolicyAdapter loaded by class name. Most failures become EvaluatorException, but status
 * and logEvents fall back to a default value instead.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.ILogFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.LogQuery;
import ch.dunes.model.client.LogQueryResult;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.IDunesObjectFactory;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.dunes.VersionHistoryHelper;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.scripting.common.IPolicyAdapter;
import ch.dunes.util.UserToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.springframework.util.ClassUtils;

public class JSPolicy extends JSObject {
    private static final long serialVersionUID = 1L;
    public final static String JS_NAME = "Policy";
    
    
    /**
     * A null model gives null. Otherwise the wrapper is built through the constructor registered
     * under JS_NAME and the model is attached, and any failure, such as no current Context or a
     * result that is not a JSPolicy, is wrapped in an EvaluatorException.
     */
    public static  JSPolicy createInstance(Scriptable scope, Object vh) throws EvaluatorException {
        
        if (vh == null) // sanity check
            return null; 
            
        Context ctx = Context.getCurrentContext();

        JSPolicy myObject  = null;

        try {
            Object[] args = {vh};        
            myObject = (JSPolicy)ctx.newObject(scope, JS_NAME, args);
            myObject.setModelObject(vh);
        } catch (Exception e) {
            throw new EvaluatorException("Cannot create "+JS_NAME+" object : "+e);
        } 
        
        return myObject;
    }
    
    private Policy getPolicy() {
        return (Policy)m_dbObject;
    }

    /**
     * @return Returns the name.
     */
    public String jsGet_name() {
    	return getPolicy().getName();
    }

    /**
     * @return Returns the description.
     */
    public String jsGet_description() {
    	return getPolicy().getDescription();
    }
    
    /**
     * Returns the first item, in iteration order, whose tag equals value. An object item yields
     * its wrapped object, while a matching item of another kind throws "Cannot manage schedule
     * items" even if a later object item has the same tag. With no match it throws "No such tag".
     * For example, items [A tagged x, B tagged y] with value "y" return B's wrapped object.
     */
    public Object jsFunction_getObjectByTag(String value) throws EvaluatorException {

    	// get objects
    	Collection<?> items = getPolicy().getPolicyItems();
    	Iterator<?> iter = items.iterator();
    	while (iter.hasNext()) {
    		PolicyItem item = (PolicyItem)iter.next();
    		if (item.getTag().equals(value)) {
    			if (item instanceof PolicyItemObject) {
    				Object real = ((PolicyItemObject)item).getObject();
    				return Definitions.newScriptableObject(this, real);
    			} else {
    				throw new EvaluatorException("Cannot manage schedule items");
    			}
    		}
    	}
    	
    	throw new EvaluatorException("No such tag"); 
    }
    
    /**
     * Script-facing alias that gives the same results and errors as getObjectByTag.
     */
    public Object jsFunction_forTag(String value) throws EvaluatorException {

    	return this.jsFunction_getObjectByTag(value);
    }

    
    /* (non-Javadoc)
     * @see org.mozilla.javascript.Scriptable#getClassName()
     */
    @Override
    public String getClassName() {
        return JS_NAME;
    }
    
    public String jsGet_valueOf() {
    	String ret = "Policy";
    	try {
    		ret += " : "+getPolicy().getName();
    	} catch (Throwable e) {
    		IgnoredException.ignore(e);
    	}
    	return ret;
    }

    public void jsEvent_OnInit() {
    }
    
    public void jsEvent_OnExit() {
    }

    public void jsEvent_OnCustom() {
    }
    
    
    /**
     * Delegates to a newly loaded IPolicyAdapter. A missing adapter class or any adapter error
     * reaches the script only as "Internal error".
     */
    public Object jsFunction_getAttribute(String key) throws EvaluatorException {

    	
    	try {
			return getPolicyAdapter().getAttribute(getPolicy(), key);
		} catch (Exception ex) {
			IgnoredException.ignore("Chained exception", ex);
			throw new EvaluatorException("Internal error");
		} 
    }

    public void jsFunction_setAttribute(String key, Object value) throws EvaluatorException {
    	try {
			getPolicyAdapter().setAttribute(getPolicy(), key, value);
		} catch (Exception ex) {
			IgnoredException.ignore(ex);
			throw new EvaluatorException("Internal error"); 
		} 

    }
    
    public void jsFunction_exit(String reason) throws EvaluatorException {

    	try {
    		IVSOFactoryClient factory = (IVSOFactoryClient)getPolicy().getFactory();
    		factory.stopPolicy(getPolicy());
    	} catch (Exception e) {
    		IgnoredException.ignore("Chained exception", e);
    		throw new EvaluatorException("Cannot stop policy");
    	}
    }

    /**
     * Keeps only object items, in iteration order, and sizes the array from the filtered Vector,
     * so items [object, schedule, object] give a two-element array with no gaps.
     */
    public Object jsGet_taggedObjects() {
    	
    	// get objects
    	Object[] result = null;
    	Collection<?> items = getPolicy().getPolicyItems();
    	Vector all = new Vector();
    	Iterator<?> iter = items.iterator();
    	while (iter.hasNext()) {
    		PolicyItem item = (PolicyItem)iter.next();
    		if (item instanceof PolicyItemObject) {
    			Object real = ((PolicyItemObject)item).getObject();
    			Object val = Definitions.newScriptableObject(this, real);
    			all.add(val);
    		}
    	}
    	result = new Object[all.size()];
    	all.toArray(result);
    	return Definitions.newScriptableObject(this, result);
    
    }
    
    /**
     * Uses the same filter as taggedObjects but collects each object item's tag string.
     */
    public Object jsGet_tags() {
    	
    	// get objects
    	String[] result = null;
    	Collection<?> items = getPolicy().getPolicyItems();
    	Vector all = new Vector();
    	Iterator<?> iter = items.iterator();
    	while (iter.hasNext()) {
    		PolicyItem item = (PolicyItem)iter.next();
    		if (item instanceof PolicyItemObject) {
    			String tag = ((PolicyItemObject)item).getTag();
    			all.add(tag);
    		}
    	}
    	result = new String[all.size()];
    	all.toArray(result);
    	return Definitions.newScriptableObject(this, result);
    	
    }
    
    /**
     * Maps each object item's tag to its event names. Hashtable keeps one entry per key, so a
     * later item with a repeated tag replaces the earlier one, and a null tag makes put throw
     * NullPointerException.
     */
    public Object jsFunction_getEventsByTag() {
    	
    	// get tag/events val set
    	Hashtable<String,Object[]> result = new Hashtable<String,Object[]>();
    	Collection<PolicyItem> items = getPolicy().getPolicyItems(); 
    	for (PolicyItem item : items) {
    		if (item instanceof PolicyItemObject) {
    			Collection<PolicyEventDescriptor> events = ((PolicyItemObject)item).getEvents();
    			result.put(((PolicyItemObject)item).getTag(),eventsToStringArray(events));
    		}
    	}
    	return Definitions.newScriptableObject(this, result);
    }
    
    private Object[] eventsToStringArray(Collection<PolicyEventDescriptor> events){
    	ArrayList<String> result = new ArrayList<String>();
    	for(PolicyEventDescriptor d : events){
    		result.add(d.getName());
    	}
    	return result.toArray();
    }

    
    /**
     * An exception while loading or wrapping the holder is reported as "Cannot load policy owner".
     */
    public Object jsGet_owner() throws EvaluatorException {

    	Object owner = null;
    	getPolicy().getHolderId();
    	try {
    		owner = getPolicy().getPolicyHolder();
			return Definitions.newScriptableObject(this, owner);
    	} catch (Exception e) {
    		throw new EvaluatorException("Cannot load policy owner");
    	}
    }

    
    public String jsGet_id() {
    	return getID();
    }    

    
    /**
	 * Start the policy
	 */
    public void jsFunction_start() throws EvaluatorException  {
        // The owning factory must be an IVSOFactoryClient. A factory of another type fails the
        // cast inside the try and is reported as "Cannot start policy".
        try {
            IVSOFactoryClient factory = (IVSOFactoryClient)getPolicy().getFactory();
            factory.startPolicy(getPolicy());
        } catch (Exception e) {
            IgnoredException.ignore("Chained exception", e);
            throw new EvaluatorException("Cannot start policy");
        }
    }
    
    /**
	 * Stop the policy
     * @param reason the reason
	 * @throws EvaluatorException in case the policy cannot be stopped
	 */
    public void jsFunction_stop(String reason) {
        try {
            IVSOFactoryClient factory = (IVSOFactoryClient)getPolicy().getFactory();
            factory.stopPolicy(getPolicy());
        } catch (Exception e) {
            IgnoredException.ignore("Chained exception", e);
            throw new EvaluatorException("Cannot stop policy");
        }
    }    
    
    /**
     * Any failure, including a factory of the wrong type, is logged at debug level and reported as
     * "unknown" instead of throwing.
     */
    public String jsGet_status() {
    	try {
    		return ((IVSOFactoryClient)getPolicy().getFactory()).getPolicyState(getPolicy());  
    	} catch (Exception ex) {
    		log.debug("Unable to get policy status", ex); 
    		return "unknown";
    	}
    }

    /**
     * True only for start mode 1. Mode 0 and any other value read as false.
     */
    public Boolean jsGet_autostart() {
    	return getPolicy().getStartMode() == 1;
    }
    
    /**
     * Changes and saves the mode only when the request differs: mode 0 with true becomes 1, mode 1
     * with false becomes 0, and a matching request saves nothing. The second check cannot undo the
     * first, because after 0 becomes 1 for true it needs false and is skipped. A mode other than 0
     * or 1 is left unchanged.
     */
    public void jsSet_autostart(Boolean value) {
    	try {
    		if (((getPolicy().getStartMode() == 0) && (value))) {
                // was Manual before and Automatic requested
            	getPolicy().setStartMode(1);
        		((IVSOFactoryClient)getPolicy().getFactory()).updatePolicyOnly(getPolicy());
    		}
    		if ((getPolicy().getStartMode() == 1) && (!value)) {
                // was Automatic before and Manual requested
            	getPolicy().setStartMode(0);
        		((IVSOFactoryClient)getPolicy().getFactory()).updatePolicyOnly(getPolicy());
    		}
    	} catch (Exception ex) {
    		log.debug("Unable to change policy autostart mode", ex); 
    		throw new EvaluatorException("Unable to change policy autostart mode");
    	}
    }

    /**
     * Deletes through the owning factory cast to IVSOFactory, and rethrows any failure with the
     * cause's message.
     */
    public void jsFunction_remove() {
    	try {
			((IVSOFactory)getPolicy().getFactory()).deletePolicy(getPolicy());
		} catch (Exception ex) {
			log.debug("Unable to remove policy", ex);
			throw new EvaluatorException("Unable to remove policy, reason : "+ex.getMessage()); 
		}
	}
    
    /**
     * Reads the newest version history entry through the factory. When there is none, "0" is
     * returned.
     */
    public String jsGet_currentVersion() {
    	VersionHistoryItem ptvh = VersionHistoryHelper.getLastVersion((IDunesObjectFactory)getPolicy().getFactory(), getPolicy());
    	if (ptvh != null) {
    		return ptvh.getVersion();
    	}
    	return "0";
    }

    
    /**
     * Builds a UserToken from the policy's running user name and password fields. Any failure is
     * logged as a warning and rethrown.
     */
    public Object jsGet_credential() {
    	try {
	    	UserToken token = new UserToken(getPolicy().runningUserName, getPolicy().runningPassword); 
			return Definitions.newScriptableObject(this, token);
    	} catch (Exception ex) {
    		log.warn("Unable to get Credentials from policy", ex); 
			throw new EvaluatorException("Unable to get Credentials from policy, reason : "+ex.getMessage()); 
    	}
    }
    
    /**
     * Null and Undefined leave the stored credentials unchanged. Otherwise the value is unwrapped
     * to a UserToken, its user name and its password (turned into a String) are copied onto the
     * policy, and the policy is saved with updatePolicyOnly. A value that is not a UserToken fails
     * the cast and becomes an EvaluatorException.
     */
    public void jsSet_credential(Object credential) {
    	if (credential == null)
			return;
    	if (credential instanceof Undefined)
			return;
		try {
        	UserToken token = (UserToken)Definitions.toJavaObject(credential);
        	log.info("Changing credentials for Policy '"+getPolicy().getName()+"' to '"+token.getUserName()+"'"); 
        	getPolicy().setRunningUserName(token.getUserName());
        	getPolicy().setRunningPassword(new String(token.getPassword()));
			((IVSOFactory)getPolicy().getFactory()).updatePolicyOnly(getPolicy());
		} catch (Exception ex) {
			log.warn("Unable to set Credentials from policy", ex); 
			throw new EvaluatorException("Unable to set Credentials from policy, reason : "+ex.getMessage()); 
		}
    }

    /**
     * Fetches events only when getFactory returns a VSOFactoryClient, filtered by this policy's id
     * as originator. A wrong factory, a query failure, a null result or a result without events
     * all give an empty array rather than an error.
     */
    public Object jsGet_logEvents() {
    	List<LogEvent> logs = new Vector<LogEvent>(); 
    	if ((getFactory() instanceof VSOFactoryClient)) {
    		try {
        		ILogFactory logFactory = ((VSOFactoryClient)getFactory()).getLogFactory();
        		LogQuery query = new LogQuery();
        	   	query.setOriginatorId(getPolicy().getId());
        	   	LogQueryResult result = logFactory.fetchLogEvents(query); 
        	   	if (result != null) {
        	   		// we got a result
        	   		if (result.getLogEvents() != null)
        	   			logs = result.getLogEvents();
        	   	}
    		} catch (Exception ex) {
    			log.warn("Unable to get log events for policy '"+getPolicy().getName()+"' (Reason : "+ex.getMessage()+")", ex); 
            	logs = new Vector<LogEvent>();
    		}
	    } else {
	       	log.warn("Unable to get log events for policy '"+getPolicy().getName()+"', wrong factory"); 
        	logs = new Vector<LogEvent>();
	    }
    	return Definitions.newScriptableObject(this, logs.toArray());
    }
    
    
	

    /**
     * The class is loaded by name on every call, so each attribute access works on a new adapter
     * instance. newInstance needs an accessible no-argument constructor.
     */
    private IPolicyAdapter getPolicyAdapter() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
    	// first, get the delegated class
    	ClassLoader classLoader = getClassLoader();
        Class<?> policyAdapterClass = classLoader.loadClass("ch.dunes.scripting.handler.mbean.PolicyAdapterImpl");
        return (IPolicyAdapter)policyAdapterClass.newInstance();
    }    
    
    /**
     * Prefers the thread's context class loader. If reading it throws or it is null, falls back to
     * the loader of Spring's ClassUtils.
     */
    private ClassLoader getClassLoader() {
        // first, check context class loader
        ClassLoader cl = null;
        try {
              cl = Thread.currentThread().getContextClassLoader();
        } catch (Throwable ex) {
        	IgnoredException.ignore(ex);
        }
        if (cl == null) {
              // No thread context class loader -> use class loader of this class.
              cl = ClassUtils.class.getClassLoader();
        }
        return cl;
    }

}
