/*
 * Listens on the PolicyEventBusTopic JMS topic for messages whose ownerId matches one owner URI
 * and dispatches them to consumer lists kept per event name. start connects the subscriber with
 * that filter and then asks the scripting SDK to watch the URI; stop undoes both. Policy handlers
 * add and remove consumers, and retain/release counting lets several policies share one handler. A
 * message of type 3 goes to the list named by its trigger name, and type 5 goes to "Threshold."
 * plus the gauge name.
 */
package ch.dunes.scripting.handler.mbean;

import ch.dunes.jms.LocalSubscriber;
import ch.dunes.scripting.event.PolicyEventGauge;
import ch.dunes.scripting.event.PolicyEventTrigger;
import ch.dunes.scripting.handler.util.PolicyEventConsumer;
import ch.dunes.scripting.handler.util.PolicyEventConsumerList;
import ch.dunes.scripting.handler.util.SDKTriggerPropertiesHelper;
import ch.dunes.util.URI;

import com.vmware.o11n.service.sdk.IScriptingSDK;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;

import org.hornetq.spi.core.naming.BindingRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered to the JMS Evencbus for receiving only events for
 * the associated OWNER_ID 
 *
 */	

public class PolicyItemHandler implements MessageListener{	

	private final static Logger log = LoggerFactory.getLogger(PolicyItemHandler.class);
		
	/**
	 * Subscriber on the policy event bus topic
	 */
	private LocalSubscriber eventBusSubscriber;
	
	/**
	 * Incremented by retain and decremented by release; it is a plain int with no locking in this
	 * class.
	 */
	private int retainCount = 0;	
	/**
	 * Maps an event name, either a trigger name or "Threshold." plus a gauge key, to its
	 * consumers; a list is removed once its last consumer is removed.
	 */
	private final Hashtable<String, PolicyEventConsumerList> eventTable = new Hashtable<String, PolicyEventConsumerList>();
	private URI ownerUri;	
	
	/**
	 * Serializes adding and removing consumers; onMessage reads eventTable without this lock and
	 * relies on Hashtable's own synchronization.
	 */
	private final Object addRemoveEventLock = new Object();

	private IScriptingSDK scriptingSDK;

		
	public PolicyItemHandler(URI ownerUri, TopicConnectionFactory connectionFactory, BindingRegistry jndi){
		this.ownerUri = ownerUri;		
		// The topic is looked up here, but the subscriber only connects in start.
		Topic topic = (Topic) jndi.lookup("/topic/PolicyEventBusTopic"); 
		eventBusSubscriber = new LocalSubscriber(connectionFactory, topic, this);		
	}
	
	public void create() throws Exception {		
	}
	
	public void start() throws Exception {
		log.debug("++start() - " + ownerUri);
		connectJms();
		
		scriptingSDK = Bootstrap.getBean(IScriptingSDK.class);
		registerNotification();
	}
	
	public void stop() {				
		log.debug("++stop() - " + ownerUri);
		unregisterNotification();
		disconnectJms();
	}
	
	public String getOwnerId() {
		return ownerUri.getId();
	}

	public String getOwnerType() {
		return ownerUri.getDunesObjectName();
	}
	
	/**
	 * Single quotes are doubled, so an id of O'Brien gives ownerId='O''Brien'; a null id is
	 * concatenated as the text null, giving ownerId='null'.
	 */
	private String getJmsSelector(){
		StringBuffer buffer = new StringBuffer();		
		String ownerId = ownerUri.getId();
		// Quotes inside a selector string literal are escaped by doubling them
		buffer.append("ownerId='"+(ownerId == null ? null : ownerId.replace("'", "''"))+ "'");
		return buffer.toString();
	}
		
	private void connectJms() {
		eventBusSubscriber.setMessageSelected(getJmsSelector());
		eventBusSubscriber.connect();
	}
	
	private void disconnectJms(){
		eventBusSubscriber.disconnect();
	}
		
	/**
	 * A failure is only logged, so start still completes without the URI being watched.
	 */
	private void registerNotification(){
		try {
			scriptingSDK.addWatchedUri(ownerUri);
		} catch (Exception e){
			log.error("Unable to register URI to watch ! ", e);
		}
	}
	
	private void unregisterNotification(){
		try{
			scriptingSDK.removeWatchedUri(ownerUri);
		}catch (Exception e){
			log.error("Unable to unregister URI to watch ! ", e);
		}
	}
			
	/**
	 * Adds the consumer to the list for its event name, creating that list on first use.
	 */
	public void addEventConsumer(PolicyEventConsumer consumer){
		synchronized (addRemoveEventLock) {
			log.debug("--addEventConsumer()");
			PolicyEventConsumerList consumerList = getOrCreateConsumerList (consumer.getEventName());
			consumerList.add(consumer);			
		}
	}
	
	/**
	 * Looks up the consumer by policy id and tag; removing the last one drops the list from
	 * eventTable, so later triggers of that name find no list.
	 */
	public void removeEventConsumer(String policyId, String tag, String eventName){
		synchronized (addRemoveEventLock) {
			log.debug("--removeEventConsumer("+policyId+","+ tag+","+eventName+")");
			PolicyEventConsumerList consumerList = getOrCreateConsumerList (eventName);
			
			PolicyEventConsumer pec = consumerList.getEventConsumer(policyId, tag);
			
			if (pec != null){
				consumerList.remove(pec);
				if (consumerList.isEmpty()){
					log.debug("Remove consumer List : " + eventName); 
					eventTable.remove(eventName);				
				}
			}			
		}
	}
	
	public void retain(){
		retainCount++;		
	}
	
	/**
	 * Returns true once the count falls to zero or below; for example, after two retains the first
	 * release returns false and the second returns true.
	 */
	public boolean release(){
		retainCount--;
		if (retainCount <= 0)
			return true;
		return false;
	}
	
	public String displayRegistered(){
		StringBuffer buffer = new StringBuffer("<title>Registered Events<title></p>");
		buffer.append ("<table>");
		
		Enumeration loop = eventTable.keys();
		while (loop.hasMoreElements()) {
			String key = (String) loop.nextElement();
			PolicyEventConsumerList consumerList = getConsumerList(key);
			buffer.append("<tr><td colspan=4><b>"+key+"</b></td></tr>");
			
			Iterator iter = consumerList.iterator();
			while (iter.hasNext() ){
				PolicyEventConsumer pec = (PolicyEventConsumer) iter.next();
				String trigged = "never";
				// A last-triggered time of -1 is shown as "never".
				if (pec.getLastTrigged() != -1L){
					Date last = new Date();
					last.setTime(pec.getLastTrigged());
					trigged = last.toString();
				}				
				buffer.append("<tr><td> </td><td>"+pec.getTag() + "</td><td>"+ pec.getDescription() + "</td><td>"+trigged+"</td></tr>");
			}
		}			
		buffer.append("</table>");					
		return buffer.toString();
	}
		
	/**
	 * Builds one trigger event carrying the message properties and hands it to every consumer of
	 * that name; with no list, it only logs.
	 */
	protected void executeTrigger(String triggerName, Properties values){
		log.debug("--executeTrigger("+triggerName+","+values.size()+")");
		PolicyEventConsumerList consumerList = getConsumerList(triggerName);
		if (consumerList != null){
			PolicyEventTrigger event = new PolicyEventTrigger(triggerName, values);
			consumerList.executeEvent(event);
			if (!event.isConsumed()){ }
		} else {
			log.debug("--executeTrigger, no consumer list for this trigger found !");			
		}				
	}
		
	protected void executeGauge(String key,String device, double value) {
		
		log.debug("--executeGauge(" + key + "," + value + ")");
		
		// For example, key "cpu" is dispatched to the list registered under "Threshold.cpu".
		String gauge = "Threshold." + key;
		
		PolicyEventConsumerList consumerList = getConsumerList(gauge);
		if (consumerList != null){
			log.debug("--executeGauge - list exists !");
			PolicyEventGauge event = new PolicyEventGauge();
			event.key = key;
			event.value = value;
			event.device = device;
			consumerList.executeEvent(event);
			if (!event.isConsumed()){ }			
		} 
	}
	
	private PolicyEventConsumerList getOrCreateConsumerList (String eventName) {
		
		PolicyEventConsumerList consumerList;
		// The check and the insert share the eventTable lock, so two callers cannot create
		// separate lists for the same name.
		synchronized (eventTable) {
			consumerList = getConsumerList(eventName);
			if (consumerList == null) {
				log.debug("Create consumer List : " + eventName);
				consumerList = new PolicyEventConsumerList();
				eventTable.put (eventName, consumerList);
			}			
		}
		
		return consumerList;
	}
	
	private PolicyEventConsumerList getConsumerList (String eventName) {
		return eventTable.get(eventName);
	}

	public void onMessage(Message mess) {
		int type;
		try {
			// Only types 3 and 5 are handled; other types are ignored, and a JMSException while
			// reading properties is logged.
			type = mess.getIntProperty("type");
			
			if (type == 3) {
				Properties properties = SDKTriggerPropertiesHelper.extractProperties(mess);
				String triggerName = mess.getStringProperty("triggerName");									
				executeTrigger(triggerName, properties);
			} else if (type == 5) {
				mess.getStringProperty("ownerId");
				String gaugeName = mess.getStringProperty("gaugeName");
				mess.getLongProperty("gaugeTime");
				String gaugeDevice = mess.getStringProperty("gaugeDevice");
				double gaugeValue = mess.getDoubleProperty("gaugeValue");
				executeGauge(gaugeName, gaugeDevice, gaugeValue);
			}
		}catch (JMSException e){
			log.error("JMS Error", e);
		}
	}
	
	/**
	 * Builds an HTML table with one row per event name, each holding a nested table of that
	 * event's consumers.
	 */
	public String debugEnventHandlerHTML(){
		StringBuffer buffer = new StringBuffer("Event for : " + getOwnerType() + " - " + getOwnerId());
		buffer.append("\n");
		
		buffer.append("<TABLE>");
			Enumeration keys = eventTable.keys();
			while (keys.hasMoreElements()){
				buffer.append("<TR>");
					buffer.append("<TD>");
						String k = (String) keys.nextElement();					
						buffer.append(k);
					buffer.append("</TD>");
					buffer.append("<TD>");
						PolicyEventConsumerList list = eventTable.get(k);					
						displayListAsHTML(buffer, list);					
					buffer.append("</TD>");
				buffer.append("</TR>");
			}
		buffer.append("</TABLE>");	
		return buffer.toString();
	}
	
	private void displayListAsHTML(StringBuffer buffer, PolicyEventConsumerList list){
		buffer.append("<TABLE>");
			Iterator iter = list.iterator();	
			while (iter.hasNext()){
				buffer.append("<TR>");
					PolicyEventConsumer c = (PolicyEventConsumer) iter.next();
					buffer.append("<TD>" + c.getTag() + "</TD>");
					buffer.append("<TD>" + c.getPriority() + "</TD>");
					buffer.append("<TD>" + c.getOwnerUri() + "</TD>");
					buffer.append("<TD>" + c.getDescription() + "</TD>");
				buffer.append("</TR>");							
			}			
		buffer.append("</TABLE>");		
	}
}
