package com.vmware.o11n.service.factory;

import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowInputContent;
import ch.dunes.util.DunesServerException;
import ch.dunes.workflow.engine.mbean.WorkflowEngine;

import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The inputs the waiting runs ask their users for (user interactions), kept in memory with their
 * contents, and the answers to them.
 */
public class InputStore {

	private final Map<String, WorkflowInput> m_inputs = new ConcurrentHashMap<String, WorkflowInput>();
	private final Map<String, WorkflowInputContent> m_contents = new ConcurrentHashMap<String, WorkflowInputContent>();

	/**
	 * The input and its content get ids of their own.
	 */
	public WorkflowInput insertNewWorkflowInput(WorkflowInput workflowInput, WorkflowInputContent content) {
		workflowInput.setId(UUID.randomUUID().toString(), true);
		content.setId(UUID.randomUUID().toString(), true);
		updateWorkflowInputWithContent(workflowInput, content);
		return workflowInput;
	}

	public void updateWorkflowInputWithContent(WorkflowInput workflowInput, WorkflowInputContent content) {
		content.setWorkflowInputId(workflowInput.getId());
		m_contents.put(workflowInput.getId(), content);
		m_inputs.put(workflowInput.getId(), workflowInput);
	}

	public WorkflowInput getWorkflowInputForId(String id) {
		return id == null ? null : m_inputs.get(id);
	}

	/**
	 * @return the input the run waits on, null when it waits on none
	 */
	public WorkflowInput getWorkflowInputForWorkflowTokenId(String workflowTokenId) {
		for (WorkflowInput input : m_inputs.values()) {
			if (input.getWorkflowTokenId().equals(workflowTokenId)) {
				return input;
			}
		}
		return null;
	}

	public WorkflowInputContent getWorkflowInputContent(WorkflowInput workflowInput) {
		return m_contents.get(workflowInput.getId());
	}

	public void deleteWorkflowInput(WorkflowInput workflowInput) {
		m_inputs.remove(workflowInput.getId());
		m_contents.remove(workflowInput.getId());
	}

	/**
	 * @return whether the input is now the server's: it was no one's or already its own
	 */
	public synchronized boolean adoptWorkflowInput(String workflowInputId, String serverId) {
		WorkflowInput input = getWorkflowInputForId(workflowInputId);
		if (input == null || (input.getRunningInstanceId() != null && !input.getRunningInstanceId().equals(serverId))) {
			return false;
		}
		input.setRunningInstanceId(serverId);
		return true;
	}

	/**
	 * Answers the input as the current user (the engine logs him): the run waiting on it resumes
	 * with the given values.
	 */
	public void answerWorkflowInput(String workflowInputId, Collection values) throws DunesServerException {
		Bootstrap.getBean(WorkflowEngine.class).answerWorkflowInput(workflowInputId, values, null, null);
	}
}
