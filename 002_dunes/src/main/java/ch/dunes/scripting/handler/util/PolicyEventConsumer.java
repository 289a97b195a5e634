/*
 * Snapshot of one policy event descriptor, taken in the constructor. It keeps the script, workflow
 * id and bindings, and gauge limits, together with the owning policy's id, tag, description, URI
 * and priority. Live objects are looked up through the shared factory center using the owner
 * user's internal access: the factory, policy and linked workflow on each call, and the owner
 * object, which is cached after its first successful lookup. startExecuting and endExecuting
 * record when the event last fired and how long it ran, so they must be called in that order.
 * match identifies a consumer by policy id and tag.
 */
package ch.dunes.scripting.handler.util;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.connection.ISharedFactoryCenter;
import ch.dunes.model.dunes.IPolicyEventHolder;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyGaugeEventDescriptor;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.dunes.PolicyItemSchedule;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.scripting.server.script.LogHelper;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.URI;
import ch.dunes.util.security.AccessPointType;
import ch.dunes.vso.sdk.api.IUserToken;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a consumer for a Policy event,
 * This is a snaphost of the known Policy mutable data
 *
 *
 */
public class PolicyEventConsumer {

	private IUserToken ownerUser;
	private String policyId;
	private String tag;
	private String description;
    private String script;
	private URI ownerUri;
	private String eventName;
	private int priority;
	// Event specific
	private boolean gaugeEvent = false;
	private Double minValue;
	private Double maxValue; 
	// Workflow specific
	private String workflowId;
	/**
	 * Bindings are kept only when a workflow id is set; otherwise the field stays null.
	 */
	private Collection workflowBindings;
	
	private final ISharedFactoryCenter factoryCenter;

	// Statistics :
	private Object ownerObject;
	/**
	 * Both statistics start at -1, meaning the event has not fired yet.
	 */
	private long lastTrigged = -1;
	private long lastExecutionTime = -1; // in miliseconds

    protected static final Logger log = LoggerFactory.getLogger(PolicyEventConsumer.class);
	
	public PolicyEventConsumer(ISharedFactoryCenter factoryCenter, IUserToken user, PolicyEventDescriptor ped) {
		this.factoryCenter = factoryCenter;
		this.ownerUser = user;
		IPolicyEventHolder holder = ped.getPolicyEventHolder();
		workflowId = ped.getWorkflowId();
		eventName = ped.getName();
		script = ped.getScript();
		
		// Only gauge descriptors carry min and max values; for other events both stay null.
		if(ped instanceof PolicyGaugeEventDescriptor) {
			PolicyGaugeEventDescriptor gauge = (PolicyGaugeEventDescriptor)ped;
			minValue = gauge.getMinValue();
			maxValue = gauge.getMaxValue();
			gaugeEvent = true;
		} else {
			gaugeEvent = false;
		}
		
		// An empty workflow id counts as no workflow, the same test that useWorklow applies.
		if(workflowId != null && workflowId.length() > 0) {
			workflowBindings =  ped.getBindings();
		}
		// Three holder kinds are accepted. A policy item object uses its own URI and tag, a root
		// policy uses the tag "root", and a schedule item uses its policy's URI. Any other holder
		// is rejected with IllegalArgumentException.
		if(holder instanceof PolicyItemObject) {
			PolicyItemObject pi = (PolicyItemObject)holder;
			policyId = pi.getPolicyGeneric().getId();
			tag = pi.getTag();
			description = pi.getDescription();
            ownerUri = pi.getUri();
            // The cast requires the item's generic policy to be a Policy; anything else throws
            // ClassCastException from the constructor.
            priority = ((Policy) pi.getPolicyGeneric()).getPriority();
		} else if(holder instanceof Policy) {
			Policy root = (Policy)holder;
			policyId = root.getId();
			tag = "root";
			description = root.getDescription();
			try {
                ownerUri = URIGenerator.toUri(root);
			} catch (UnsupportedEncodingException e) {
				IgnoredException.ignore(e);
			}
			priority = root.getPriority();
		} else if(holder instanceof PolicyItemSchedule) {
			PolicyItemSchedule pi = (PolicyItemSchedule)holder;
			policyId = pi.getPolicyGeneric().getId();
			tag = pi.getTag();
			description = pi.getDescription();
			try {
                ownerUri = URIGenerator.toUri(pi.getPolicyGeneric());
			} catch (UnsupportedEncodingException e) {
			    IgnoredException.ignore(e);
			}
            priority = ((Policy) pi.getPolicyGeneric()).getPriority();
		} else {
			throw new IllegalArgumentException("Unsupported PolicyEventDescriptor holder : " + holder);
		}        
	}
	
    public int getPriority() {
    	return priority;
    }
    
	public String getDescription() {
		return description;
	}

	public String getEventName() {
		return eventName;
	}

	public IVSOFactoryClient getFactory() throws DunesServerException {
		try {
			// Each call asks the factory center again, and a LoginException is wrapped with its
			// message as a DunesServerException.
			return factoryCenter.findFactory(ownerUser, AccessPointType.internal);
		} catch (LoginException e) {
			throw new DunesServerException(e.getMessage(), e);
		}
	}

	public Object getOwnerObject() {
		// The owner is cached only after a successful lookup; on failure null is returned and the
		// lookup is tried again on the next call.
		if(ownerObject == null) {
			try {
				IVSOFactoryClient factory = factoryCenter.findFactory(ownerUser, AccessPointType.internal);
				ownerObject = URIGenerator.fromUri(ownerUri, factory, ConvertorContext.SERVER_CONTEXT);
			} catch (Exception e) {
				log.error("Unable to find object", e);
			}
		}
		return ownerObject;
	}

	public URI getOwnerUri() {
		return ownerUri;
	}
	
	public IUserToken getOwnerUser() {
		return ownerUser;
	}
	
	public String getPolicyId() {
		return policyId;
	}

	public String getScript() {
		return script;
	}
	
	public String getTag() {
		return tag;
	}
	
	public Policy getPolicy() {
		Policy ret = null;
		try {
			IVSOFactoryClient factory = factoryCenter.findFactory(ownerUser, AccessPointType.internal);
			// On any failure, null is returned after the error is written both to the server log
			// and to the policy's own log.
			ret = factory.getPolicyForId(policyId);
		} catch (Exception e) {
			log.error("Policy Not found", e);			
			LogHelper.doLog(policyId, "Policy not found fo reason : " + e.getMessage(), 2);
		}
		return ret;
	}

	public boolean match(String otherPolicyId, String otherTag) {
		// A null argument simply gives false, since the stored values are the receivers of equals.
		if(policyId.equals(otherPolicyId) && tag.equals(otherTag)) {
			return true;
		}
		return false;
	}

    /**
     * Starts execution
     */
    public void startExecuting() {
        lastTrigged = System.currentTimeMillis();
    }
    
    /**
     * Ends execution
     */
    public void endExecuting() {
    	// For example, a trigger recorded at 1000 ms and an end at 1250 ms give a
    	// lastExecutionTime of 250 ms.
    	lastExecutionTime = System.currentTimeMillis() - lastTrigged;
    }

	/**
	 * Last trigged
	 * 
	 * @return the last time
	 */
	public long getLastTrigged() {
		return lastTrigged;
	}

    /**
     * Does this will react on a new Gauge Event ?
     * 
     * @return has gauge event
     */
    public boolean isGaugeEvent() {	
    	return gaugeEvent;
    }
    
	/**
	 * @return the maxValue
	 */
	public Double getMaxValue() {
		return maxValue;
	}

	/**
	 * @return the minValue
	 */
	public Double getMinValue() {
		return minValue;
	}

	/**
	 * the workflowBindings
	 * 
	 * @return the workflowBindings
	 */
	public Collection getWorkflowBindings() {
		return workflowBindings;
	}
	
	/**
	 * @return the workflowId
	 */
	public String getWorkflowId() {
		return workflowId;
	}
	
	public boolean useWorklow() {
		return workflowId != null && workflowId.length() > 0;
	}
	
	public Workflow getLinkedWorkflow() throws DunesServerException, RemoteException {
		if(useWorklow()) {
			// A new factory lookup is done for every call, and null is returned when the consumer
			// has no workflow.
			IVSOFactoryClient factory = getFactory();
			
			return factory.getWorkflowForId(workflowId);
		}
		return null;
	}
}
