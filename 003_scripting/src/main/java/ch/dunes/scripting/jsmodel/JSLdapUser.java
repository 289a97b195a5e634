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
 * Wrapper class for the LdapUser-class.
 * With this class the properties and the methods of LdapUser can be called.
 */
public class JSLdapUser extends JSObject {
	/** Generated serialVersionUID */
	private static final long serialVersionUID = 1L;
	public static final String JS_NAME = "LdapUser";

    /**
     * Creates a new instance of JSLdapUser.
     * 
     * @param scope
     *            the scope where the object should be created
     * @param input
     *            Object containing the LdapUser.
     * @return the created JSLdapUser
     * @throws EvaluatorException
     */
    public static JSLdapUser createInstance(Scriptable scope, Object input) throws EvaluatorException {
		// A null input gives null instead of an empty wrapper.
		if(input == null){ 
			return null;
		} 
		Context ctx = Context.getCurrentContext();
		JSLdapUser myObject = null;
		try {
    		myObject = (JSLdapUser) ctx.newObject(scope, JSLdapUser.JS_NAME, null );
    		//Set model
    		myObject.setModelObject(input);
    		
		} catch(Exception e) {
			throw new EvaluatorException("Cannot create Crendential object : " + e);
		}
		return myObject;
    }

    /**
     * Gets the class name.
     */
    public String getClassName() {
        return JS_NAME;
    }
    
    /**
     * Gets the common name of the user
     * @return the common name 
     */
	public String jsGet_commonName(){
		return getLdapUser().getCommonName();
	}
	
    /**
     * Gets the principal name of the user
     * @return the user principal name
     */
	public String jsGet_userPrincipalName(){
		return getLdapUser().getUserPrincipalName();
	}
	
	
    /**
     * Returns the display name of the user
     * @return the display name
     */
	public String jsGet_displayName(){
		return getLdapUser().getDisplayName();
	}
	
	
    /**
     * Returns the loginName name
     * @return the loginName
     */
	public String jsGet_loginName(){
		// The login name comes from the LDAP login attribute of the user, not from the common or
		// principal name.
		return getLdapUser().getLdapLoginName();
	}
	
    /**
     * Returns the dn of the user
     * @return the dn of the user
     */
	public String jsGet_dn(){
		return getLdapUser().getDistinguishedName();
	}
	
    /**
     * Returns the display info of the user
     * @return the display info
     */
	public String jsGet_displayInfo(){
		return getLdapUser().getDisplayInfo();
	}

    /**
     * Returns the groups of the user
     * @return groups of the user
     */
	public Object jsGet_groups(){
		Collection all = getLdapUser().getGroups();
		// Each group is wrapped one by one and the filled array is then wrapped as a script array.
		JSLdapGroup[] result = new JSLdapGroup[all.size()];
		int i=0;
		for (Iterator iter = all.iterator(); iter.hasNext();) {
			LdapGroup ldapGroup = (LdapGroup) iter.next();
			result[i] = (JSLdapGroup) Definitions.newScriptableObject(this, ldapGroup);
			i++;
		}
		return Definitions.newScriptableObject(this, result);
	}
	
    /**
     * Returns the EmailAddress of the user 
     * @return the EmailAddress
     */
	public String jsGet_emailAddress(){
		return getLdapUser().getEmailAddress();
	}
	
    /**
     * Checks if the selected user if member of a specified group
     * @param ldapGroup the group to check
     * @return true if the user belongs to the group otherwise false
     */
	public boolean jsFunction_isMemberOfGroup(Object ldapGroup){
		// Only a group wrapper is accepted; a plain string or DN, or null, always gives false.
		if(ldapGroup instanceof JSLdapGroup){
			return getLdapUser().isMemberOf(((JSLdapGroup) ldapGroup).getLdapGroup());
		}
		return false;
	}
	
    /**
     * Returns the dn of the user
     * @return the dn of the user
     */
	public String toString(){
		return jsGet_dn();
	}
	
	/** 
	 * Returns the internal model object LdapUser
	 */
	protected LdapUser getLdapUser() {
		return (LdapUser) m_dbObject;
	}
	
    /**
     * Returns all the groups of the user
     * @return all groups of the user
     */
	public Object jsGet_allGroups(){
		// Unlike groups, this uses getAllGroups of the model, which may cover more than direct
		// memberships.
		Collection all = getLdapUser().getAllGroups();
		JSLdapGroup[] result = new JSLdapGroup[all.size()];
		int i=0;
		for (Iterator iter = all.iterator(); iter.hasNext();) {
			LdapGroup ldapGroup = (LdapGroup) iter.next();
			result[i] = (JSLdapGroup) Definitions.newScriptableObject(this, ldapGroup);
			i++;
		}
		return Definitions.newScriptableObject(this, result);
	}
	
	/**
	 * Two user wrappers are equal when their distinguished names match, even if they wrap
	 * different model instances.
	 */
	protected Object equivalentValues(Object value){
		if(value instanceof JSLdapUser){
			if(ObjectCompare.equals(((JSLdapUser)value).jsGet_dn(), jsGet_dn())){
				return Boolean.TRUE;
			}else{
				return Boolean.FALSE;
			}
		}else{
			return super.equivalentValues(value);
		}
	}
}
