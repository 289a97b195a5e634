/*
 * Starts workflows by handing them straight to the engine, and reads or deletes the inputs of
 * waiting executions through the factory client given at construction. Each repository call turns
 * the client's RemoteException into a DunesServerException, so callers see only the one checked
 * exception. getWorkflowInputForIds is built on getWorkflowInputForId rather than on the client.
 */
package com.vmware.o11n.service.workflow.runtime;

import ch.dunes.ejb.client.VSOServerFactoryClient;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.DunesServerException;
import ch.dunes.workflow.engine.mbean.WorkflowEngine;

import com.vmware.o11n.model.support.WorkflowExecutionSecurityContext;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Starts workflows on this server's engine and reads the inputs of waiting executions from the
 * repository through the server's own factory client.
 */
public class WorkflowRuntimeService implements IWorkflowRuntimeService {

	private final WorkflowEngine m_engine;
	private final VSOServerFactoryClient m_factory;

	public WorkflowRuntimeService(WorkflowEngine engine, VSOServerFactoryClient factory) {
		m_engine = engine;
		m_factory = factory;
	}

	@Override
	public WorkflowToken executeWorkflow(String workflowId, String workflowTokenId,
			Collection<WorkflowTokenAttribute> parameters, WorkflowExecutionSecurityContext context)
			throws DunesServerException {
		// The token id, null included, goes to the engine unchanged; this service adds no checks
		// of its own.
		return m_engine.executeNewWorkflow(workflowId, workflowTokenId, parameters, context);
	}

	@Override
	public WorkflowInput getWorkflowInputForId(String workflowInputId) throws DunesServerException {
		try {
			return m_factory.getWorkflowInputForId(workflowInputId);
		} catch (RemoteException e) {
			// Converts the remote failure into the checked exception the interface declares.
			throw new DunesServerException(e);
		}
	}

	@Override
	public WorkflowInput getWorkflowInputForWorkflowTokenId(String workflowTokenId) throws DunesServerException {
		try {
			return m_factory.getWorkflowInputForWorkflowTokenId(workflowTokenId);
		} catch (RemoteException e) {
			throw new DunesServerException(e);
		}
	}

	@Override
	public List<WorkflowInput> getWorkflowInputForIds(List<String> workflowInputIds) throws DunesServerException {
		List<WorkflowInput> inputs = new ArrayList<WorkflowInput>();
		// Asks for each id in turn: an empty list gives an empty result, a null list throws
		// NullPointerException, and a failure on any id aborts the whole call.
		for (String id : workflowInputIds) {
			WorkflowInput input = getWorkflowInputForId(id);
			// Ids with no input are skipped, so the result keeps the order of the ids found but
			// may be shorter; for example, ids [x, y, z] with y gone give [input x, input z].
			if (input != null) {
				inputs.add(input);
			}
		}
		return inputs;
	}

	@Override
	public void deleteWorkflowInput(WorkflowInput workflowInput) throws DunesServerException {
		try {
			m_factory.deleteWorkflowInput(workflowInput);
		} catch (RemoteException e) {
			throw new DunesServerException(e);
		}
	}
}
