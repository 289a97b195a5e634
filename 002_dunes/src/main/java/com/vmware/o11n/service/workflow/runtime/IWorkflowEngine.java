package com.vmware.o11n.service.workflow.runtime;

import ch.dunes.model.debugger.DebugOptions;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.model.support.WorkflowExecutionSecurityContext;

import java.rmi.RemoteException;
import java.util.Collection;

/**
 * The workflow engine as the server's services call it: start, debug, cancel and resume workflow
 * executions and answer their user interactions.
 */
public interface IWorkflowEngine {

	WorkflowToken executeNewWorkflow(String workflowId, Collection<WorkflowTokenAttribute> parameters,
			WorkflowExecutionSecurityContext context) throws DunesServerException;

	/**
	 * Runs the workflow under the given token id; an id that is already in use is refused.
	 */
	WorkflowToken executeNewWorkflow(String workflowId, String workflowTokenId,
			Collection<WorkflowTokenAttribute> parameters, WorkflowExecutionSecurityContext context)
			throws DunesServerException;

	WorkflowToken executeNewWorkflow(String workflowId, String traceId, String ancestorTokenId, String workflowTokenId,
			Collection<WorkflowTokenAttribute> parameters, WorkflowExecutionSecurityContext context)
			throws DunesServerException;

	WorkflowToken executeNewWorkflowFromTask(String workflowId, Collection<WorkflowTokenAttribute> parameters,
			WorkflowExecutionSecurityContext context, String taskId) throws DunesServerException;

	WorkflowToken debugNewWorkflow(String workflowId, Collection<WorkflowTokenAttribute> parameters,
			WorkflowExecutionSecurityContext context, DebugOptions options) throws DunesServerException;

	void cancelWorkflow(String tokenId, String userName) throws DunesServerException;

	void cancelWorkflow(WorkflowToken token, String userName) throws DunesServerException;

	void answerWorkflowInput(String wfInputId, Collection<WorkflowTokenAttribute> attributes, String wfInputUserName,
			String tenant) throws DunesServerException;

	void deleteWorkflowInput(String wfInputId) throws DunesServerException;

	void deleteWorkflowInputFor(String tokenId) throws DunesServerException;

	void changeWorkflowTokenCredential(String wfTokenId, IUserToken userToken)
			throws DunesServerException, RemoteException;

	/**
	 * Resumes the execution the context names, e.g. after a restart of the server.
	 */
	void resumeWorkflow(IExecutionContext executionContext) throws DunesServerException;
}
