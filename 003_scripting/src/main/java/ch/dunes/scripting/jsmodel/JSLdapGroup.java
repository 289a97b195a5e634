package ch.dunes.scripting.jsmodel;

import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.util.ObjectCompare;

import java.util.Collection;
import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * Wrapper for the LdapGroup-class.
 * With this class the properties and the methods of LdapGroup can be called.
 */
public class JSLdapGroup extends JSObject {
	/** Generated serialVersionUID */
	private static final long serialVersionUID = 1L;
	public static final String JS_NAME = "LdapGroup";

    /**
     * Creates a new instance of JSLdapGroup.
     * 
     * @param scope
     *            the scope where the object should be created
     * @param input
     *            Object containing the LdapGroup.
     * @return the created JSLdapGroup
     * @throws EvaluatorException
     */
    public static JSLdapGroup createInstance(Scriptable scope, Object input) throws EvaluatorException {
		// A null input gives null instead of an empty wrapper.
		if(input == null){ 
			return null;
		} 
		Context ctx = Context.getCurrentContext();
		JSLdapGroup myObject = null;
		try {
    		myObject = (JSLdapGroup) ctx.newObject(scope, JSLdapGroup.JS_NAME, null );
    		//Set model
    		myObject.setModelObject(input);
    		
		} catch(Exception e) {
			// The message text is shared with the LdapUser factory and does not name the group
			// class.
			throw new EvaluatorException("Cannot create Crendential object : " + e);
		}
		return myObject;
    }

    /**
     * Gets the class name
     */
    public String getClassName() {
        return JS_NAME;
    }
    
    /**
     * Returns the display name of the group
     * @return the display name 
     */
    public String jsGet_displayName(){
		return getLdapGroup().getDisplayName();
	}
	
    /**
     * Returns the common name of the group
     * @return the common name
     */
	public String jsGet_commonName(){
		return getLdapGroup().getCommonName();
	}
	
    /**
     * Returns the display info of the group
     * @return the display info  
     */
	public String jsGet_displayInfo(){
		return getLdapGroup().getDisplayInfo();
	}
	
    /**
     * Returns the dn of the group
     * @return the dn 
     */
	public String jsGet_dn(){
		return getLdapGroup().getDistinguishedName();
	}
	
    /**
     * Returns the parent groups of the group
     * @return an array of LdapGroups
     */
	public Object jsGet_parentGroups(){
		Collection all = getLdapGroup().getParentGroups();
		// The array is sized from the collection, so every slot is filled as long as size and
		// iteration agree.
		JSLdapGroup[] result = new JSLdapGroup[all.size()];
		int i=0;
		for (Iterator iter = all.iterator(); iter.hasNext();) {
			LdapGroup element = (LdapGroup) iter.next();
			result[i] = (JSLdapGroup) Definitions.newScriptableObject(this, element);
			i++;
		}
		// The Java array is wrapped once more so the script gets an array of group objects.
		return Definitions.newScriptableObject(this, result);
	}
	
    /**
     * Returns the sub groups of the group
     * @return an array of LdapGroups
     */
	public Object jsGet_subGroups(){
		Collection all = getLdapGroup().getSubGroups();
		JSLdapGroup[] result = new JSLdapGroup[all.size()];
		int i=0;
		for (Iterator iter = all.iterator(); iter.hasNext();) {
			LdapGroup element = (LdapGroup) iter.next();
			result[i] = (JSLdapGroup) Definitions.newScriptableObject(this, element);
			i++;
		}
		return Definitions.newScriptableObject(this, result);
	}
	
    /**
     * Returns the member users of the group
     * @return an array of LdapUsers
     */
	public Object jsGet_users(){
		Collection all = getLdapGroup().getUsers();
		JSLdapUser[] result = new JSLdapUser[all.size()];
		int i=0;
		for (Iterator iter = all.iterator(); iter.hasNext();) {
			LdapUser user = (LdapUser) iter.next();
			result[i] = (JSLdapUser) Definitions.newScriptableObject(this, user);
			i++;
		}
		return Definitions.newScriptableObject(this, result);
	}
	
    /**
     * Returns the dn of the group
     * @return the dn
     */
	public String toString(){
		// A script string conversion yields the distinguished name.
		return jsGet_dn();
	}
	
	/** 
	 * Returns the internal model object LdapGroup
	 */
	protected LdapGroup getLdapGroup() {
		return (LdapGroup) m_dbObject;
	}
	
    /**
     * Returns the EmailAddress of the Group
     * @return the EmailAddress
     */
	public String jsGet_emailAddress(){
		return getLdapGroup().getEmailAddress();
	}
	
	/**
	 * Two group wrappers are equal when their distinguished names match, even if they wrap
	 * different model instances; both null names also count as equal.
	 */
	protected Object equivalentValues(Object value){
		if(value instanceof JSLdapGroup){
			if(ObjectCompare.equals(((JSLdapGroup)value).jsGet_dn(), jsGet_dn())){
				return Boolean.TRUE;
			}else{
				return Boolean.FALSE;
			}
		}else{
			return super.equivalentValues(value);
		}
	}
}
