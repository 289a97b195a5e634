package ch.dunes.model.debugger;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionEqual;

/**
 * Persisted breakpoint on one line of one element. It is in effect from creation, since isActive
 * starts true, until disabled.
 */
public class Breakpoint extends DunesObject {

	private static final long serialVersionUID = 1L;

	public String  workflowId;
	public String  elementName;
	public int    lineNumber;
	public boolean isActive = true;

    /**
     * These are transient caches for getObject. A deserialized copy has no factory, so its first
     * call with a factory looks the workflow up again.
     */
    private transient Object dunesObject;
	private transient IVSOFactory factory;
    
	/**
     * Constructor
     */
    public Breakpoint(String anId) {
        super(anId);
    }

    /**
     * Constructor
     */
    public Breakpoint(IObjectFactory factory, String id) {
        super(factory, id);
    }

    /**
     * Get workflow id.
     */
	public String getWorkflowId() {
		return workflowId;
	}

    /**
     * Set workflow id.
     */
	public void setWorkflowId(String value) {
        this.workflowId = value;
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
     * Is active?
     */
	public boolean isActive() {
		return isActive;
	}

    /**
     * Set flag to active?
     */
	public void setIsActive(boolean value) {
        this.isActive = value;
	}
	
    /**
     * Enable breakpoint.
     */
	public void enableBreakpoint() {
		setIsActive(true);
	}
	
    /**
     * Disable breakpoint.
     */
	public void disableBreakpoint() {
		setIsActive(false);
	}
	
    /**
     * This only delegates. Unlike DebugLocation, the cached workflow object is kept.
     */
    @Override
    public synchronized void invalidate() {
       super.invalidate();
    }

    @Override
    public String getDunesObjectName() {
        return "Breakpoint";
    }

    /**
     * Loads the workflow DCO that is attached to this DCO.
     * 
     * @param factory The VSO factory to use to load the DCO.
     * @return The DunesObject or <code>null</code> if no DO can be attached
     */
    public Object getObject(IVSOFactory factory) {
    	
    	// The lookup runs only when a non-null factory different from the last one is passed.
    	// Passing the same factory again returns the cached value, even if that is null.
    	if (factory != null && factory != this.factory) {
            this.factory = factory;
            
            try {
            	// get workflow dco
                DunesQuery query = new DunesQuery(new QueryExpressionEqual("id", workflowId));
                DunesQueryResult result = this.factory.findForQuery("Workflow", query);
                // Only an exact single match is cached. Zero or several matches, or an exception,
                // leave the previous value.
                if(result != null && result.getElements() != null && result.getElements().size() == 1) {
                	this.dunesObject = result.getElements().get(0);
                }
		    } catch (Exception e) {
		        IgnoredException.ignore(e);
		    }
    	}
        return dunesObject;
    }
    
}
