/*
 * Runs a single policy for its owner user and acts as the scheduler's adapter. startService looks
 * up the scripting SDK, starts the script runner, loads the policy through a new factory client
 * connected as the owner, runs the policy's OnInit event, and for each PolicyItemObject retains a
 * shared PolicyItemHandler from the policy center, runs the item's OnInit and registers consumers
 * for the item's other events. The scheduler is started last, with the loaded policy. stopService
 * stops the scheduler and script runner, then removes the consumers, runs each item's OnExit,
 * releases the items, runs the policy's OnExit and disconnects. The policy field is non-null only
 * between loading and the end of exitPolicyObject.
 */
package ch.dunes.scripting.handler.mbean;

import ch.dunes.ejb.client.VSOServerFactoryClient;
import ch.dunes.log.IgnoredException;
import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.model.Attribute;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.connection.ISharedFactoryCenter;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.sdk.FinderEvent;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.scripting.event.PolicyEvent;
import ch.dunes.scripting.handler.util.EventExecutionHelper;
import ch.dunes.scripting.handler.util.PolicyEventConsumer;
import ch.dunes.scripting.server.sched.Scheduler;
import ch.dunes.scripting.server.sched.SchedulerAdapter;
import ch.dunes.scripting.server.script.LogHelper;
import ch.dunes.scripting.server.script.ScriptRunner;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.URI;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.service.logging.ILoggingService;
import com.vmware.o11n.service.sdk.IScriptingSDK;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyHandler implements SchedulerAdapter {
	
	private static final Logger log = LoggerFactory.getLogger(PolicyHandler.class);

	/**
	 * All attributes set for the current Policy exectution
	 */
	private ArrayList<Attribute> attributes = new ArrayList<Attribute>();

	private String policyId;

	private IUserToken ownerUser;

	/**
	 * Runs events whose consumer does not use a workflow; it is started in startService and
	 * stopped in stopService.
	 */
	private ScriptRunner scriptRunner = new ScriptRunner();
	/**
	 * Receives this handler as its SchedulerAdapter, so getSchedulerFactory and getSchedulerName
	 * are answered from the loaded policy.
	 */
	private final Scheduler scheduler;
	
	/**
	 * Stays null until fetchPolicyObject succeeds and is set back to null at the end of
	 * exitPolicyObject; the scheduler getters, getAttribute and getPolicyUri check for null.
	 */
	private Policy policy;
	
	/**
	 * Created and connected as the owner in fetchPolicyObject; exitPolicyObject always disconnects
	 * it and clears it.
	 */
	private transient VSOServerFactoryClient sharedFactory;
	
	private IScriptingSDK scriptingSDK;
	private IPolicyCenter policyCenter;
	private ILoggingService loggingService;

	private final ISharedFactoryCenter factoryCenter;

	private String handlerName;
	
	public PolicyHandler(ISharedFactoryCenter pfactoryCenter, String ppolicyId, IUserToken pOwner, String pHandlerName, IPolicyCenter pPolicyCenter, ILoggingService pLoggingService) throws DunesMBeanException {		
		factoryCenter = pfactoryCenter;
		policyId = ppolicyId;
		ownerUser = pOwner;
		handlerName = pHandlerName;
		policyCenter = pPolicyCenter;
		loggingService = pLoggingService;
		// The scheduler is only built here; it is started in startService once the policy has been
		// loaded.
		scheduler = new Scheduler(pfactoryCenter, this, 1000L);		
	}
	
	private void reportError(Exception ex) {
		log.error("** REPORT ERROR **", ex);
	}
	
	public void start() throws Exception {
		log.debug("** start()");
		startService();
	}
	
	/**
	 * Failures from stopService are logged with the handler name and never passed on to the
	 * caller.
	 */
	public void stop() {
		log.debug("** stopping a policy handler **");
		try {
			stopService();
		} catch (Exception e) {
			log.error("Unable to stop policy handler :" + handlerName, e);
		}
	}
		
	// Call from start method    	  
	protected void startService() throws Exception {
		log.debug("++startService()");
		// The SDK must be set before initPolicyObject, because registering item consumers calls
		// isEventManagedByItem, which queries it.
		scriptingSDK = Bootstrap.getBean(IScriptingSDK.class);
		scriptRunner.start();
		initPolicyObject();
		scheduler.startWithPolicy(policy);
	}
	
	// Call from stop method
	protected void stopService() throws Exception {
		log.debug("** handler name " + handlerName + " policyId: " + policyId + " **");
		// Each shutdown step has its own try, so a failure stopping the scheduler still lets the
		// script runner stop and exitPolicyObject run.
		try {
			scheduler.stop();
		} catch (Exception e) {
			log.error("Error while stoping policy: " + policyId + "'s scheduler. " + e.getMessage());
			log.debug(e.getMessage(), e);
		}
		try {
			scriptRunner.stop();
		} catch (Exception e) {
			log.error("Error while stoping policy: " + policyId + "'s script runner. " + e.getMessage());
			log.debug(e.getMessage(), e);
		}
		exitPolicyObject();
	}
	
	/**
	 * Overrwite current policy attribute, or add it as a string attribute.
	 * @param key
	 * @param value
	 */
	public void setAttribute(String key, Object value){
		// Every attribute whose name matches is updated, so duplicates all receive the value; a
		// key with no match is appended as a new "string" attribute. A ConvertorException is only
		// logged and may leave earlier matches already changed.
		boolean createIt = true;
		
		try{
			for(Attribute att : attributes) {
				if (att.getName().equals(key)){
					att.setValue(value);
					createIt  = false;
				}
			}
		
			if (createIt){				
				log.debug("-- Added custom attribute : " + key + " == " + value );				
				Attribute att = new Attribute(key, "string");
				att.setValue(value);				
				attributes.add(att);
			}			
		} catch (ConvertorException e){
			log.error("Unable to set policy attribute", e);
		}		
	}
	
	/**
	 * Get an policy attribute
	 */
	public Object getAttribute (String key) {
		// Returns the value of the first matching attribute, converted with the policy's factory,
		// or with a null factory if no policy is loaded. If conversion fails, the error is logged
		// and the search continues with later attributes of the same name; null is returned when
		// nothing matches.
		for(Attribute att : attributes) {
			if (att.getName().equals(key)){								
				IObjectFactory factory = null;
				if (policy != null){
					factory = policy.getFactory();
				}
				try {
					return att.getValue(factory);
				} catch (ConvertorException e) {
					log.error("Unable to get policy attribute", e);					
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Get the URI of the associated Policy
	 * Or null if anything goes wrong.
	 */
	public URI getPolicyUri(){
		URI result = null;
		if (policy != null) {			
			try {
				result = URIGenerator.toUri(policy);
			} catch (UnsupportedEncodingException e) {
				IgnoredException.ignore(e);
				result = null;
			}
		}		
		return result;
	}
	
	protected void fetchPolicyObject() throws DunesMBeanException {		
		log.debug("fetchPolicyObject() : id=" + policyId );
		
		try {
			// A fresh client is created on every fetch and connected with the owner's token, so a
			// changed token takes effect on the next start.
			sharedFactory = new VSOServerFactoryClient();
			sharedFactory.connect(ownerUser);

			policy = sharedFactory.getPolicyForId(policyId);
			// A missing policy ends the fetch with a DunesMBeanException.
			if (policy == null)
				throw new DunesMBeanException("Unable to find policy with ID : " + policyId);

			policy.invalidate();

			// Replaces the attribute list with the policy's stored attributes, discarding any
			// custom ones added through setAttribute.
			attributes.clear();
			attributes.addAll(policy.getAttributes());
			
		}catch (RemoteException e){
			IgnoredException.ignore(e);
			throw new DunesMBeanException("Connection exception when fetching policy, reason:" + e.getMessage());
		}catch (DunesServerException e){
			IgnoredException.ignore(e);
			throw new DunesMBeanException("Server exception when fetching policy, reason:" + e.getMessage());
		} catch (LoginException e) {
			IgnoredException.ignore(e);
			throw new DunesMBeanException("Login exception when fetching policy, reason:" + e.getMessage());
		}
	
		if (policy == null){
			LogHelper.doLog(policyId, "Unable to start Policy, username/password may be wrong !", 2);			
			throw new DunesMBeanException("Policy not found");
		}
	}

	protected void initPolicyObject() throws DunesMBeanException {
		
		try {
			// The failure is logged and rethrown, so startService stops before the scheduler is
			// started.
			fetchPolicyObject();
		} catch (DunesMBeanException e1) {
			reportError(e1);
			throw e1;
		}
		
		// Fill from the refreshed data !
		attributes.clear();
		attributes.addAll(policy.getAttributes());
		
		// Execute the OnInit script / event
		executePolicyEvent("OnInit", true);				
				
		// Register trigger for all the related PolicyItem (Triggers registration)	
		Collection<PolicyItem> items = policy.getPolicyItems();
		// Only PolicyItemObject entries get an item handler and consumers; other PolicyItem kinds
		// are skipped.
		for (PolicyItem pi : items) {
			if (pi instanceof PolicyItemObject) {
				initPolicyItemObject((PolicyItemObject) pi);
			}
		}
		
	}

	/**
	 * Retains the shared handler for the item URI, runs the item's OnInit before any consumer is
	 * added, and then registers one consumer per remaining event. OnInit and OnExit are skipped
	 * because they run directly; any other event is registered only if the scripting SDK lists it
	 * for the item's type, and is otherwise just warned about.
	 */
	private void initPolicyItemObject(PolicyItemObject pio) {
		//Register the PolicyItem wrt PolicyEvents 
		URI uri = pio.getUri();
		pio.getObject();
		
		// Get (or create if new) the policy item handler 
		PolicyItemHandler policyItem = policyCenter.retainOrCreatePolicyItem(uri);		
		executePolicyItemEvent("OnInit", pio);
		
		Collection<PolicyEventDescriptor> events = pio.getEvents();

		for (PolicyEventDescriptor ped : events) {
			if (ped.getName().equals("OnInit") || ped.getName().equals("OnExit") ) {
				continue;	
			}
			if (isEventManagedByItem(uri, ped.getName())){
				PolicyEventConsumer consumer = new PolicyEventConsumer(factoryCenter, ownerUser, ped);
				try{
					policyItem.addEventConsumer(consumer);				
				}catch (Exception e){
					log.error("Unable to 'addEventConsumer' to Item !", e);					
				}				
			} else {
				log.warn ("Event management of type : " + ped.getName() + " not yet implemented !");
			}		
		}
	}

	/**
	 * Reverses initPolicyObject: item consumers are removed and items released first, then the
	 * policy's OnExit runs. The finally block disconnects the factory client even when an item
	 * step throws; a null client fails inside the try and is only logged.
	 */
	protected void exitPolicyObject() {
		
		try{
			// Unregister triggers for all the related PolicyItem	
			Collection<PolicyItem> items = policy.getPolicyItems();
			
			for (PolicyItem pi : items) {
				if (pi instanceof PolicyItemObject) {
					exitPolicyItemObject((PolicyItemObject) pi);
				}
			}
			
			// Execute the OnExit script / event
			executePolicyEvent("OnExit", true);
			
			policy = null;
		}finally{
			try {
				sharedFactory.disconnect();
			} catch (Exception e) {
				log.error("Error shutdown policy handler", e);				
			}
			sharedFactory = null;
		}		
	}	

	/**
	 * Uses findPolicyItem rather than retaining again, removes this policy's consumer for each
	 * event by policy id and item tag, runs the item's OnExit after the consumers are gone, and
	 * finally releases the item, which lets the center drop the handler.
	 */
	private void exitPolicyItemObject (PolicyItemObject pio){
		URI uri = pio.getUri();
		
		PolicyItemHandler policyItem = policyCenter.findPolicyItem(uri);
		
		Collection<PolicyEventDescriptor> events = pio.getEvents();
		
		// Loop all event trigged by the PolicyItem and remove their EventConsumer
		for (PolicyEventDescriptor e : events) {
			if (e.getName().equals("OnInit") || e.getName().equals("OnExit") ) {
				continue;	
			}
			
			try{
				policyItem.removeEventConsumer(policyId, pio.getTag(), e.getName());				
			}catch (Exception ex){
				log.error("Unable to 'addEventConsumer' to Imte !", ex);					
			}
		}
		
		//ExecutePolicyEvent
		executePolicyItemEvent("OnExit", pio);
		
		// Finally release the item
		try{
			policyCenter.releaseOrDestroyPolicyItem(uri);			
		}catch(Exception e){
			log.error("Unable to release/destory policy item reason : " + e, e);
		}
	}	
		
	/**
	 * The event's source is the item's object; the event runs synchronously, and an item that does
	 * not define the named event does nothing.
	 */
	private void executePolicyItemEvent(String name, PolicyItemObject pio) {
		
		log.debug("++ Execute Policy Item event : " + name);
		PolicyEvent jsevent = new PolicyEvent();			
		jsevent.source = pio.getObject();
		PolicyEventDescriptor event = pio.getEventForName(name);
		if (event != null) {			
			executeEvent(event, jsevent, true);
		}
	}

	/**
	 * The event's source is the policy itself; if the policy does not define the named event,
	 * nothing runs.
	 */
	private void executePolicyEvent(String name, boolean waiting) {
		log.debug("++ Execute Policy event : " + name);
		PolicyEvent jsevent = new PolicyEvent();		
		jsevent.source = policy;
		PolicyEventDescriptor event = policy.getEventForName(name);
		if (event != null) {			
			// waited for: OnExit runs after the script runner has stopped
			executeEvent(event, jsevent, waiting);
		}
	}

	/**
 	 * Execute event, either using the script runner or as workflow 	
 	 */
	public void executeEvent(PolicyEventDescriptor ped, PolicyEvent mainEvent, boolean wait){
		
		// The consumer is built with the owner's token; useWorklow picks the workflow path,
		// otherwise the script runner executes with the policy's factory, blocking when wait is
		// true and queuing otherwise. An interruption is only logged at debug level.
		PolicyEventConsumer consumer = new PolicyEventConsumer(factoryCenter, getUserToken(), ped);
		try {
			if (consumer.useWorklow()){
				EventExecutionHelper.executeAsWorkflow(mainEvent, consumer);
			}else{				
				// This assumes the policy is still loaded; it is set to null only after OnExit has
				// run.
				IVSOFactoryClient factory=(IVSOFactoryClient)policy.getFactory();
				if (wait){
					scriptRunner.executeAndWait(factory, loggingService, ped, null, mainEvent);
				}else{
					scriptRunner.executeLater(factory, loggingService, ped, null, mainEvent);
				}
			}			
		} catch (InterruptedException e) {
			log.debug("Script interupted !", e);			
		}		 
	}	
	
	@Override
	public IVSOFactoryClient getSchedulerFactory() {
		if (policy != null)
			return (IVSOFactoryClient)policy.getFactory();
		else
			return null;
	}

	@Override
	public String getSchedulerName() {
		// Gives "UnknownPolicy" before loading; for a policy with id "abc" it gives "Policy:abc".
		if (policy == null)
			return "UnknownPolicy";
		else
			return "Policy:" + policy.getId();
	}

	/**
	 * @return the policyId
	 */
	public String getPolicyId() {
		return policyId;
	}

	/**
	 * The id is read at the next fetch and when consumers are removed in exitPolicyItemObject, so
	 * changing it while running makes those removals look up a different policy id.
	 */
	public void setPolicyId(String value){
		policyId = value;
	}
	
	/**
	 * @return the ownerUser
	 */
	public IUserToken getUserToken() {
		return ownerUser;
	}

	/**
	 * @return the factoryCenter
	 */
	public ISharedFactoryCenter getFactoryCenter() {
		return factoryCenter;
	}
	
	/**
	 * The token is used at the next connect and for consumers created from then on.
	 */
	public void setUserToken(IUserToken token){
		ownerUser = token;
	}
	
	/**
	 * Returns true only if the SDK's event list for the URI's object type contains exactly this
	 * name; a null or empty list, or any exception from the SDK, gives false.
	 */
	private boolean isEventManagedByItem(URI uri, String name){
		String type = uri.getDunesObjectName();
		
		try{
			FinderEvent[] events = scriptingSDK.getEventsForType(type);
			if (events != null && events.length > 0) {
				for (FinderEvent event : events) {
					if (event.getEventName().equals(name)) {
						return true;
					}
				}
				return false;
			}else{
				return false;					
			}
		}catch (Exception e){
			log.error("Unable to get available event (trigger/gauges) for type : " + type);
			log.debug("reason : ", e);
			
			return false;
		}		
	}	
}
