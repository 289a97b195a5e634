package com.vmware.o11n.service.workflow.runtime;

import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.model.support.WorkflowExecutionSecurityContext;

import java.util.Collection;
import java.util.List;

/**
 * Server-side entry to workflow executions for policies and signal handlers: starts workflows and
 * reads or removes the inputs of waiting executions.
 */
public interface IWorkflowRuntimeService {

	/**
	 * @param workflowTokenId
	 *            the id to give the new token, or null to have one made
	 */
	WorkflowToken executeWorkflow(String workflowId, String workflowTokenId,
			Collection<WorkflowTokenAttribute> parameters, WorkflowExecutionSecurityContext context)
			throws DunesServerException;

	WorkflowInput getWorkflowInputForId(String workflowInputId) throws DunesServerException;

	WorkflowInput getWorkflowInputForWorkflowTokenId(String workflowTokenId) throws DunesServerException;

	/**
	 * @return the inputs that still exist among the given ids
	 */
	List<WorkflowInput> getWorkflowInputForIds(List<String> workflowInputIds) throws DunesServerException;

	void deleteWorkflowInput(WorkflowInput workflowInput) throws DunesServerException;
}
