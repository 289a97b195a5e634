/*
 * Receives one workflow execution event with severity, text, token, tenant and user.
 */
package ch.dunes.workflow.engine.mbean.logging;

public interface IWorkflowEventLogService {

	public void insertWorkflowExecutionEvent(int severity, String shortDescription, String tokenId, String tenantId, String userId);
}
