package com.vmware.o11n.model.support;

import ch.dunes.vso.sdk.api.IUserToken;

/**
 * The security context of a workflow execution
 */
public class WorkflowExecutionSecurityContext {

	/**
	 * The user running the workflow
	 */
	private final IUserToken runAsUser;
	
	/**
	 * The session id that created the workflow execution
	 */
	private final String sessionId;

	/**
	 * The client id that created the workflow execution
	 */
	private final String clientId;

	/**
	 * Constructor
	 * @param runAs The user running the workflow
	 * @param sessionId The session id that created the workflow execution
	 * @param clientId The client id that created the workflow execution
	 */
	public WorkflowExecutionSecurityContext(IUserToken runAs, String sessionId, String clientId) {
		this.runAsUser = runAs;
		this.sessionId = sessionId;
		this.clientId = clientId;
	}
	
	public IUserToken getRunAsUser() {
        return runAsUser;
    }
	
	public String getSessionId() {
        return sessionId;
    }
	
	public String getClientId() {
        return clientId;
    }
	
	/**
	 * Keeps the session and client ids of the original context and swaps in the new user; with no
	 * original context, both ids are null.
	 */
	public static WorkflowExecutionSecurityContext createNew(WorkflowExecutionSecurityContext originalContext, IUserToken userToken) {	   
	    if (originalContext != null) {
	        return new WorkflowExecutionSecurityContext(userToken, originalContext.sessionId, originalContext.clientId);
	    } else {
	        return new WorkflowExecutionSecurityContext(userToken, null, null);
	    }
	}
}
