package ch.dunes.workflow.engine.mbean.notification;

import ch.dunes.model.workflow.WorkflowToken;

/**
 * Tells the clients that a workflow token changed during its execution.
 */
public class WorkflowTokenExecutionMessage {

	private final String clientId;
	private final WorkflowToken token;
	private final String action;

	/**
	 * The user name and the execution session say on whose behalf the token changed; the
	 * notification clients receive does not carry them.
	 * 
	 * @param clientId
	 *            the client that caused the change, which does not need to be told; may be null
	 * @param action
	 *            the change operation, e.g. "edit"
	 */
	public WorkflowTokenExecutionMessage(String userName, String executionSessionId, String clientId,
			WorkflowToken token, String action) {
		this.clientId = clientId;
		this.token = token;
		this.action = action;
	}

	public String getClientId() {
		return clientId;
	}

	public WorkflowToken getToken() {
		return token;
	}

	public String getAction() {
		return action;
	}
}
