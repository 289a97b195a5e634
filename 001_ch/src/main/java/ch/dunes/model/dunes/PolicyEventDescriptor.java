package ch.dunes.model.dunes;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Vector;

/**
 * PolicyEventDescriptor -> descriptor for an event
 * related to a policyitem or a policygeneric,
 * which holds a script or a workflow reference.
 * 
 */
public abstract class PolicyEventDescriptor  {
    
    /** Serial ID , this class is serializable over RMI & IIOP*/
    private static final long serialVersionUID = 2L;
    
    /* Constants for event types */
    /** Constant for "execution" event */
    final public static String ON_EXECUTE = "OnExecute";
    /** Constant for "init" event */    
    final public static String ON_INIT = "OnInit";
    /** Constant for "exit" event */
    final public static String ON_EXIT = "OnExit";
    /** Constant for "gauge" event */
    final public static String ON_GAUGE = "Threshold";
    /** Constant for "start" event */
    final public static String ON_START = "OnStart";
    /** Constant for "stop" event */
    final public static String ON_STOP = "OnStop";
    /** Constant for "error" event */
    final public static String ON_ERROR = "OnError";
    
    // persistent parameters
    private String name;
    private String script;
    private boolean active;
    private transient IPolicyEventHolder holder;
    // workflow relevant parameters
    private String workflowId;
    private transient Workflow workflow;
    private Vector workflowBindings;

    /**
     * Create a new PolicyEventDescriptor with
     * the given name.
     *  
     * @param n Policy event descriptor name
     */
    public PolicyEventDescriptor(String n) {
        name = n;
    }

    /**
     * getname
     *
     * @return event name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Return script code included with this descriptor.
     * 
     * @return event script code
     */
    public String getScript() {
        return this.script;
    }

    /**
     * Setname
     *
     * @param string event name
     */
    public void setName(String string) {
        this.name = string;
    }

    /**
     * Set the code script for this descriptor.
     * 
     * @param string event script
     */
    public void setScript(String string) {
        this.script = string;
    }

    /**
     * isActive -> event active ?
     * 
     * @return true or false
     */
    public boolean isActive() {
        return this.active;
    }

    /**
     * Set the active state for this event.
     * 
     * @param b true if active, false otherwise
     */
    public void setActive(boolean b) {
        this.active = b;
    }

    /**
     * Set the reference to the item that
     * is parent to this event holder.
     * 
     * @param holder parent event holder
     */
    public void setItemHolder(IPolicyEventHolder holder) {
        this.holder = holder;
    }

    /**
     * Return the reference to the parent holder of
     * this event.
     * 
     * @return parent event holder instance
     */
    public IPolicyEventHolder getPolicyEventHolder() {
        return this.holder;
    }

    /**
     * return bindings
     *
     * @return bindings Vector
     */
    public Vector getBindings() {
        return this.workflowBindings;
    }

    /**
     * setbindings
     *
     * @param elements Binding Vector
     */
    public void setBindings(Vector elements) {
        workflowBindings = elements;
    }

    /**
     * setWorkflow
     *
     * @param wf Workflow reference.
     */
    public void setWorkflow(Workflow wf) {
        workflow = wf;
        // Clearing the workflow also drops its bindings; setting a workflow keeps any existing
        // bindings.
        if (workflow != null) {
            workflowId = workflow.getId();
        } else {
            workflowId = null;
            workflowBindings = null;
        }
    }

    /**
     * Get PolicyGeneric parent instance.
     *
     * @return Parent PolicyGeneric reference
     */
    public PolicyGeneric getPolicyGeneric() {
        PolicyGeneric pGeneric = null;
        IPolicyEventHolder peh = getPolicyEventHolder();
        // An item holder is resolved through its own policy; any other holder type, or no holder,
        // gives null.
        if (peh instanceof PolicyItem) {
            pGeneric = ((PolicyItem) peh).getPolicyGeneric();
        } else if (peh instanceof PolicyGeneric) {
            pGeneric = (PolicyGeneric) peh;
        }
        return pGeneric;
    }

    /**
     * return workflow
     *
     * @return workflow
     */
    public Workflow getWorkflow() {
        if (workflowId != null) {
            // With an id set, the workflow is fetched again on every call and overwrites the
            // reference held, even with null on failure.
            workflow = fetchWorkflow();
        }
        return workflow;
    }
    
    /**
     * fetchWorkflow
     *
     * @return workflow
     */
    private Workflow fetchWorkflow() {
        Workflow result = null;
        // When the descriptor has no holder, getPolicyGeneric returns null and no workflow is
        // fetched.
        PolicyGeneric pGeneric = getPolicyGeneric();
        if (pGeneric != null && pGeneric.getFactory() instanceof VSOFactoryClient && workflowId != null ) {
           try {
                VSOFactoryClient factory = (VSOFactoryClient) pGeneric.getFactory();
                result = factory.getWorkflowForId(workflowId);
            } catch (RemoteException ex) {
            	IgnoredException.ignore(ex);
                result = null;
            } catch (DunesServerException e) {
            	IgnoredException.ignore(e);
                result = null;
			}
        }
        return result;
    }

    /**
     * setWorkflowId
     *
     * @param id ID.
     */
    public void setWorkflowId(String id) {
        workflowId = id;
    }
    
    /**
     * getWorkflowId
     *
     * @return id ID.
     */
    public String getWorkflowId() {
        return workflowId;
    }
    
    /**
     * isUsingWorkflow
     *
     * @return true if a workflow id is set
     */
    public boolean isUsingWorkflow() {
        // An empty id counts as not using a workflow, while getWorkflow still tries to fetch for
        // it.
        return (workflowId != null && workflowId.length()>0);
    }
}
