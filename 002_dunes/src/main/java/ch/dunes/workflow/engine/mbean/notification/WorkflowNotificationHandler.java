package ch.dunes.workflow.engine.mbean.notification;

/**
 * Passes the changes of workflow tokens on to the clients.
 */
public interface WorkflowNotificationHandler {

	/**
	 * Failures are logged, not thrown: a notification that cannot be sent must not stop the
	 * execution.
	 */
	void postNotification(WorkflowTokenExecutionMessage message);
}
