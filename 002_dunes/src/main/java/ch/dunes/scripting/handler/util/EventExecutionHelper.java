/*
 * Carries out a policy event for its consumer, either by running the consumer's script or by
 * starting its linked workflow. Script execution marks the consumer as executing, points the
 * event's source at the consumer's owner object, runs a ScriptExecutionUnit and logs any failure
 * instead of passing it on. It then re-raises a pending thread interrupt as InterruptedException.
 * Workflow execution writes policy and server log entries, starts the workflow through
 * WorkflowStarter and logs on the new token; its failures become policy log entries at priority 2.
 * doServerLog writes to the logging service, which is fetched from the Spring Bootstrap on each
 * use.
 */
package ch.dunes.scripting.handler.util;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.scripting.event.PolicyEvent;
import ch.dunes.scripting.server.script.LogHelper;
import ch.dunes.scripting.server.script.ScriptExecutionUnit;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.service.logging.ILoggingService;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is to redirect execution to the correct handler
 * 
 * 
 */

public class EventExecutionHelper {

	protected static Logger log = LoggerFactory.getLogger(EventExecutionHelper.class);

	/**
	 * Execute as a script
	 * 
	 * @param mainEvent
	 * @param consumer 
	 * @throws InterruptedException 
	 */
	public static void executeAsScript(PolicyEvent mainEvent, PolicyEventConsumer consumer) throws InterruptedException {
		Policy policy = consumer.getPolicy();
		Object owner = consumer.getOwnerObject();
		String script = consumer.getScript();
		String tag = consumer.getTag();
		String description = consumer.getDescription();

		// Paired with endExecuting below, which is still reached when the unit fails because every
		// Exception from it is caught.
		consumer.startExecuting();
		// Changes the shared event object, so the unit receives an event whose source is the
		// owner.
		mainEvent.source = owner;
		IVSOFactoryClient factory = null;
		try {
			factory = consumer.getFactory();
			ScriptExecutionUnit unit = new ScriptExecutionUnit(factory, getLoggingService(), 
			        policy, owner, script, tag, mainEvent, description);
			unit.execute();
		} catch (Exception e) {
			log.error("Script execution error : " + e, e);
		}
		consumer.endExecuting();
		
		// Script errors are swallowed above, so an interrupt during execution is reported only
		// through the thread flag; isInterrupted leaves the flag set.
		if(Thread.currentThread().isInterrupted()) {
			throw new InterruptedException();
		}
	}

	/**
	 * Execute as a workflow
	 * 
	 * @param mainEvent
	 * @throws InterruptedException 
	 */
	public static void executeAsWorkflow(PolicyEvent mainEvent, PolicyEventConsumer consumer) throws InterruptedException {
		
		WorkflowStarter starter = new WorkflowStarter(mainEvent, consumer);
		try {
			log.debug("Executing workflow in a Policy event");
			
			String text = "Executing workflow : " + consumer.getLinkedWorkflow().getName();
			// Priority 0 marks normal progress entries; the error paths below use 2.
			LogHelper.doLog(consumer.getPolicyId(), text, 0);
			
			String uname = consumer.getPolicy().getRunningUserName();
			// With tag "T", event "onChange" and workflow "Backup", desc is "(T-onChange) Start
			// workflow : Backup".
			String desc = "(" + consumer.getTag() + "-" + consumer.getEventName() + ") Start workflow : " + 
				consumer.getLinkedWorkflow().getName();
			EventExecutionHelper.doServerLog(consumer.getPolicyId(), text, 0, consumer.getLinkedWorkflow(), uname, desc);
			
			WorkflowToken token = starter.executeWorkflow();

			text = "Started from policy : " + consumer.getPolicy().getName();
			// The second entry is attached to the new run's token id, so the workflow run records
			// which policy started it.
			LogHelper.doLog(token.getId(), text, 0);
			
		} catch (RemoteException e) {
			log.error("Remote error", e);
			LogHelper.doLog(consumer.getPolicyId(), "Server internal error : " + e.getMessage(), 2);
		} catch (DunesServerException e) {
			LogHelper.doLog(consumer.getPolicyId(), "Server internal error : " + e.getMessage(), 2);
		} catch (Exception ex) {
		    log.error("Executing workflow on event:" + mainEvent + " threw error: " + ex.getMessage(), ex);
		    LogHelper.doLog(consumer.getPolicyId(), "Server internal error : " + ex.getMessage(), 2);
		}
	}
	
	
	
	/**
	 * Log something at server level with the correct infos.
	 * 
	 * @param ownerId
	 * @param text
	 * @param priority
	 * @param originator
	 * @param uName
	 * @param desc
	 */
	public static void doServerLog(String ownerId, String text, int priority, Object originator, String uName, String desc) {
	    try {
            // When desc is null, the log text is used as the description as well.
            if (desc == null)
                desc = text;
            String uri = null;
            // Without an originator the entry is stored with a null URI.
            if (originator != null) {
                uri = URIGenerator.toUri(originator).toString();
            }
            ILoggingService loggingService = getLoggingService();
            loggingService.insertLogEvent(priority, text, desc, uri, uName, ownerId);
        } catch (Exception ex) {
            // shouldn't interrupt the normal execution in that case    
            IgnoredException.ignore(ex);
        }
	}

    private static ILoggingService getLoggingService()
    {
        // Looked up from the Spring Bootstrap on each call instead of being cached in a field.
        return Bootstrap.getBean(ILoggingService.class);
    }

}
