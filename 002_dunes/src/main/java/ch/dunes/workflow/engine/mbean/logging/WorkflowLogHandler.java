/*
 * Contract for accepting workflow log events and for stopping their processing.
 */
package ch.dunes.workflow.engine.mbean.logging;

public interface WorkflowLogHandler {

	void postLogMessage(WorkflowEngineLogAction action, String objectId, WorkflowLogMessage message);
	
	void shutdown();
}
