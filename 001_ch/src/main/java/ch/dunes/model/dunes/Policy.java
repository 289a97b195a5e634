package ch.dunes.model.dunes;

import ch.dunes.model.ILogListing;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IOperationsVerifier;
import ch.dunes.util.ObjectCompare;
import ch.dunes.util.StringUtil;

import java.util.Collection;

/**
 * This DUNES object represents a Policy that has been instanciated
 * from a PolicyTemplate.
 * 
 */
public class Policy extends PolicyGeneric implements ILogListing, IOperationsVerifier, ILockable {
    
    /** Constant that identifies object type  */
    final public static String DUNES_OBJECT_NAME = "Policy";
    /** Serial ID, this class is serializable over RMI and IIOP*/
    private static final long serialVersionUID = 6L;
    /** Constant for policy in 'started' state */
    final public static String STATE_STARTED = "started";
    /** Constant for policy in 'stopped' state */
    final public static String STATE_STOPPED = "stopped";
    /** Constant for policy in 'stopping' state */
    final public static String STATE_STOPPING = "stopping";
    /** Constant for policy in 'starting' state */
    final public static String STATE_STARTING = "starting";
    /** Start mode of policy: manual start only */
    public static final int START_MODE_OFF = 0;
    /** Start mode of policy: auto start */
    public static final int START_MODE_AUTOSTART = 1;
    
    /** Security attribute: not sealed */
    public static final int SEALED_NONE = 0;
    /** Security attribute: sealed by type */
    public static final int SEALED_BYTYPE = 1;
    
    //extended parameters
    private transient IPolicyHolder policyHolder;
    private transient StateDelegateAttribute stateFetcher;
    //persistent parameters
    private int version;	
    public String holderId;
    public String policyTemplateId;
    public String runningUserName;
    public String runningPassword;		
    public int startMode;
    public int priority;
    public int sealed;
    public String objectName;
    public String allowedOperations;
    public int locked = 0;
    private String runningInstanceId;
    
    private transient String state;
    
    /**
     * Default ctor (for Marshalling).
     * 
     * @param id Object ID
     */
    public Policy(String id) {
        super(id);
    }
    
    /**
     * Standard ctor.
     * 
     * @param factory Associated object factory
     * @param id Object unique ID
     */
    public Policy(IObjectFactory factory, String id) {
        super(factory, id);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void invalidate() {
        super.invalidate();
    }
    
    /**
     * Return the object type (implementation of
     * interface defined in IModelObject).
     *  
     * @return Always DUNES_OBJECT_NAME
     * @see IModelObject
     */
    public String getDunesObjectName() {
        return DUNES_OBJECT_NAME;
    }

    /**
     * return Policy holder id
     *
     * @return holder id
     */
    public String getHolderId() {
        return holderId;
    }

    /**
     * return policy priority
     *
     * @return priority
     */
    public int getPriority() {
        return priority;
    }

    /**
     * return running password
     *
     * @return password
     */
    public String getRunningPassword() {
        return runningPassword;
    }

    /**
     * return running user name
     *
     * @return user name
     */
    public String getRunningUserName() {
        return runningUserName;
    }

    /**
     * return start mode
     *
     * @return start mode
     */
    public int getStartMode() {
        return startMode;
    }

    /**
     * set holder id
     *
     * @param string holder id
     */
    public void setHolderId(String string) {
        // The touched flag is only raised on a real change, so setting the same value leaves the
        // policy unmodified.
        if (!ObjectCompare.equals(holderId, string)) {
        	holderId = string;
        	setTouched(true);
        }
    }

    /**
     * set priority
     *
     * @param i priority value
     */
    public void setPriority(int i) {
        if (i != priority) {
            priority = i;
            setTouched(true);
        }
    }

    /**
     * set runing password
     *
     * @param string password
     */
    public void setRunningPassword(String string) {
        if (!ObjectCompare.equals(runningPassword, string)) {
            runningPassword = string;
            setTouched(true);
        }
    }

    /**
     * set runing user name
     *
     * @param string user name
     */
    public void setRunningUserName(String string) {
        if (!ObjectCompare.equals(runningUserName, string)) {
            runningUserName = string;
            setTouched(true);
        }
    }

    /**
     * set start mode (see start mode constants)
     *
     * @param i start mode value
     */
    public void setStartMode(int i) {
        if (startMode != i) {
            startMode = i;
            setTouched(true);
        }
    }
    
    // Extended data
    
    /**
     * return holder for this policy
     *
     * @return policy holder
     */
    public IPolicyHolder getPolicyHolder() {
        return policyHolder;
    }

    /**
     * Set a holder for this policy (reverse navigation).
     * 
     * @param holder policy holder
     */
    public void setPolicyHolder(IPolicyHolder holder) {
        this.policyHolder = holder;
        // The holder reference is assigned before the id check, so a holder without an id is still
        // kept even though an IllegalArgumentException is thrown.
        if (holder.getId() == null) {
            throw new IllegalArgumentException("holder.id is null, object is not yet inserted !");
        }
        this.holderId = holder.getId();
    }

    /**
     * return the current state of the policy
     *
     * @return state value
     */
    public String getState() {
        // The fetcher is created lazily because it is transient and will be null after
        // deserialization.
        if (stateFetcher == null) {
            stateFetcher = new StateDelegateAttribute();
        }
        // A null cached state, for example after setState(null), forces the fetcher to drop its
        // cached value and ask the server again.
        if (this.state == null) {
            stateFetcher.reset();
        }
        // The cache is overwritten on every call, so a value from setState is only returned if the
        // fetcher itself still yields it.
        this.state = stateFetcher.getStringValue();
        return this.state;
    }
    
    /**
     * Return the current real policy state from the server.
     * This is a direct call to the server. No caching is used here.
     *  
     * @return Policy state
     */
    public String getRealState() {
        String val = null;
        try {
            // Any failure, including a factory that is not an IDunesObjectFactory, is reported as
            // the string "unknown" and not as an exception.
            val = ((IDunesObjectFactory) getFactory()).getPolicyState(this);
        } catch (Exception ex) {
            val = "unknown";
        }
        return val;
    }

    /**
     * set the state value for the policy
     *
     * @param value state value
     */
    public void setState(String value) {
        this.state = value;
    }
    
    /**
     * Return the security attribute for the policy.
     * (see sealed constants).
     *
     * @return security attribute
     */
    public int getSealed() {
        return sealed;
    }
    
    /**
     * Set the security attribute for the policy.
     *
     * @param val security attribute
     */
    public void setSealed(int val) {
        this.sealed = val;
    }
    
    /**
     * Getter for object name attribute.
     *
     * @return object name
     */
    public String getObjectName() {
        return objectName;
    }

    /**
     * Setter for object name attribute.
     *
     * @param value object name
     */
    public void setObjectName(String value) {
        // Names longer than 50 characters are cut to 50.
        this.objectName = StringUtil.truncate(value, 50);
    }

    /**
     * No log items are provided for a policy.
     * 
     * @return always null
     */
    public Collection getLogItems() {
        return null;
    }

    /**
     * Specialized attribute for getting the actual policy state.
     * 
     */
    private class StateDelegateAttribute extends DelegateAttribute  {
        /** Serial ID, this class is serializable over RMI and IIOP*/
        private static final long serialVersionUID = 1L;

        /**
         * Standard ctor.
         */
        public StateDelegateAttribute() {
            // The value is kept for 2000 ms, so getState asks the server at most about once every
            // two seconds per policy.
            super(2000);  // refresh every 2 sec
        }

        /** {@inheritDoc} */
        public Object getDelegateValue() {
            return getRealState();
        }
    }

    /** {@inheritDoc} */
    public String getAllowedOperations() {
        return allowedOperations;
    }

    /** {@inheritDoc} */
    public void setAllowedOperations(String value) {
        allowedOperations = value;
    }
    
    /** {@inheritDoc} */
    public void setLocked(boolean value) {
    	// true is stored as 1 and false as 0; isLocked only accepts exactly 1.
    	this.locked = value?1:0;
    }
    
    /** {@inheritDoc} */
    public boolean isLocked() {
    	return this.locked == 1;
    }
    
    /**
     * Set the locked flag as integer (1 = locked).
     *
     * @param value locked flag
     */
    public void setLockedAsInt(int value) {
    	// Any integer is stored as is, so a value such as 2 makes isLocked return false.
    	this.locked = value;
    }
    
    /**
     * @return the locked flag as integer (1 = locked)
     */
    public int getLockedAsInt() {
    	return this.locked;
    }
    
    /**
     * @return true if the policy is an internal policy
     */
    public boolean isInternal() {
    	// The match is case-insensitive, so "Internal" also counts; a null user name gives false.
    	return "internal".equalsIgnoreCase(getRunningUserName());
    }
    
    /**
     * @return the id of the policy template
     */
    public String getPolicyTemplateId() {
    	return this.policyTemplateId;
    }
    
    /**
     * @param value the id of the policy template
     */
    public void setPolicyTemplateId(String value) {
    	this.policyTemplateId = value;
    }
    
	/**
	 * @return the runningInstanceId
	 */
	public String getRunningInstanceId() {
		return runningInstanceId;
	}

	/**
	 * @param runningInstanceId the runningInstanceId to set
	 */
	public void setRunningInstanceId(String runningInstanceId) {
		this.runningInstanceId = runningInstanceId;
	}
	
	/**
	 * @return the version 
	 */
	public int getVersion() {
		return version;
	}
	
	/**
	 * @param version the version to set
	 */
	public void setVersion(int version) {
		this.version = version;
	}
	
}
