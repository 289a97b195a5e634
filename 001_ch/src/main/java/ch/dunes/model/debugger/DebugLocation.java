package ch.dunes.model.debugger;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionEqual;

/**
 * Position of a debugged workflow token, together with its suspend and step flags.
 */
public class DebugLocation extends DunesObject {

	private static final long serialVersionUID = 5L;
    

    public String  workflowTokenId;
    public String  dunesObjectId;
    public String  dunesObjectType;
	public String  elementName;
    public int     lineNumber;
    
    public boolean suspended = false;
    public boolean stepInto  = false;
    public boolean stepOver  = false;
	public boolean stepReturn = false;
	
    /**
     * Transient caches, rebuilt on first use after deserialization.
     */
    private transient Object dunesObject;
	private transient IVSOFactory factory;
	private transient WorkflowToken workflowToken;
    
    /**
     * Constructor
     */
    public DebugLocation(String anId) {
        super(anId);
    }

    /**
     * Constructor
     */
    public DebugLocation(IObjectFactory factory, String id) {
        super(factory, id);
    }
    
    /**
     * Get workflow token id.
     */
	public String getWorkflowTokenId() {
		return workflowTokenId;
	}
	
    /**
     * Set workflow token id.
     */
	public void setWorkflowTokenId(String value) {
	    this.workflowTokenId = value;
	}

	/**
     * Get DO id.
     */
	public String getDunesObjectId() {
		return dunesObjectId;
	}

	/**
     * Set DO id.
     */
	public void setDunesObjectId(String value) {
		this.dunesObjectId = value;
	}

	/**
     * Get DO type.
     */
	public String getDunesObjectType() {
		return dunesObjectType;
	}
	
	/**
     * Set DO type.
     */
	public void setDunesObjectType(String value) {
		this.dunesObjectType = value;
	}	

	/**
     * Get element name.
     */
	public String getElementName() {
		return elementName;
	}
	
	/**
     * Set element name.
     */
	public void setElementName(String value) {
		this.elementName = value;
	}

    /**
     * Get line number.
     */
	public int getLineNumber() {
	    return lineNumber;
	}
	
    /**
     * Set line number.
     */
	public void setLineNumber(int value) {
	    this.lineNumber = value;
	}

    /**
     * Is suspended?
     */
    public boolean getSuspended() {
        return suspended;
    }

    /**
     * Set suspended?
     */
    public void setSuspended(boolean value) {
        this.suspended = value;
    }

	/**
     * Do a step in?
     */
	public boolean getStepInto() {
		return stepInto;
	}

	/**
     * Set step in?
     */
	public void setStepInto(boolean value) {
		this.stepInto = value;
	}

	/**
     * Do a step over?
     */
	public boolean getStepOver() {
		return stepOver;
	}

	/**
     * Set step over?
     */
	public void setStepOver(boolean value) {
		this.stepOver=value;
	}

	/**
     * Do a step return? 
     */
	public boolean getStepReturn() {
		return stepReturn;
	}

	/**
	 * Set step return.
	 */
	public void setStepReturn(boolean value) {
		this.stepReturn = value;
	}

	
    /**
     * Invalidates this DCO and drops the cached attached DCO.
     */
    @Override
    public synchronized void invalidate() {
       super.invalidate();
       this.dunesObject = null;
    }
    
    @Override
    public String getDunesObjectName() {
        return "DebugLocation";
    }

    /**
     * Loads the DCO that is attached to this DebugLocation DCO.
     * 
     * @param factory The VSO factory to use to load the DCO.
     * @return The DunesObject or <code>null</code> if no DO can be attached
     */
    public Object getObject(IVSOFactory factory) {
    	
    	// Reloads when a different factory is passed or nothing is cached yet, so a failed lookup
    	// is retried on the next call. invalidate clears the cache to force a reload.
    	if (factory != null && (factory != this.factory || this.dunesObject == null)) {
            this.factory = factory;
            
            try {
                DunesQuery query = new DunesQuery(new QueryExpressionEqual("id", dunesObjectId));
                // The query type is dunesObjectType, so it has to match the type of the object
                // that dunesObjectId refers to.
                DunesQueryResult result = this.factory.findForQuery(dunesObjectType, query);
                // Only an exact single match is cached; otherwise the previous value remains.
                if(result != null && result.getElements() != null && result.getElements().size() == 1) {
                	this.dunesObject = result.getElements().get(0);
                }
		    } catch (Exception e) {
		        IgnoredException.ignore(e);
		    }
    	}
        return dunesObject;
    }

    public WorkflowToken getWorkflowToken() {
    	
        // The token is cached once found and is not dropped by invalidate. While the lookup fails
        // or returns null, it is retried on every call.
        if (this.workflowToken == null) {
            try {
                // The DO's factory must be an IVSOFactory. A failed cast is caught below like any
                // other error and yields null.
                this.workflowToken = ((IVSOFactory)getFactory()).getWorkflowTokenForId(getWorkflowTokenId());
            }
            catch (Exception e) {
                IgnoredException.ignore(e);
            }
        }
        return this.workflowToken;
    }
}
