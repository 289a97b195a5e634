package com.vmware.o11n.service.factory;

import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.users.VSOUser;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowInputContent;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.StringUtil;
import ch.dunes.workflow.engine.mbean.WorkflowEngine;

import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The inputs the waiting runs ask their users for (user interactions), kept in memory with their
 * contents, and the answers to them.
 */
public class InputStore {

	/** the value of an assignee the input names none with */
	private static final String NULL_VALUE = "__NULL__";

	private final VSOFactoryStore m_store;
	private final AuthorizationStore m_rights;
	private final Map<String, WorkflowInput> m_inputs = new ConcurrentHashMap<String, WorkflowInput>();
	private final Map<String, WorkflowInputContent> m_contents = new ConcurrentHashMap<String, WorkflowInputContent>();

	/**
	 * @param store
	 *            the store of the runs, whose workflows the inputs are of
	 * @param rights
	 *            the access rights, which say who may answer an input
	 */
	public InputStore(VSOFactoryStore store, AuthorizationStore rights) {
		m_store = store;
		m_rights = rights;
	}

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

	/**
	 * @return the inputs waiting for an answer, the oldest first
	 */
	public List<WorkflowInput> getAllWorkflowInputs() {
		List<WorkflowInput> waiting = VSOFactoryStore.filtered(m_inputs.values(),
				input -> input.getState() == WorkflowInput.STATE_WAITING);
		waiting.sort(Comparator.comparing(WorkflowInput::getCreationDate));
		return waiting;
	}

	/**
	 * @return the inputs waiting for an answer of the runs of the workflow
	 */
	public List<WorkflowInput> getAllWorkflowInputsForWorkflowId(String workflowId) {
		return VSOFactoryStore.filtered(getAllWorkflowInputs(), input -> {
			WorkflowToken run = m_store.getWorkflowTokenForId(input.getWorkflowTokenId());
			return run != null && workflowId.equals(run.getWorkflowId());
		});
	}

	/**
	 * @return the oldest inputs waiting for an answer, at most that many
	 */
	public List<WorkflowInput> getWorkflowInputs(int maximumNumberOfInputs) {
		List<WorkflowInput> waiting = getAllWorkflowInputs();
		return new ArrayList<WorkflowInput>(waiting.subList(0, Math.min(maximumNumberOfInputs, waiting.size())));
	}

	/**
	 * @return whether the user may answer the input: an administrator may; another user needs the
	 *         execute right on the workflow of the run and, when the input names assignees or a
	 *         group (by distinguished name), that his own distinguished name is one of them (the
	 *         users file has no groups: the group's name is compared with the user's own)
	 */
	public boolean canAnswer(VSOUser user, WorkflowInput workflowInput) {
		WorkflowInput input = getWorkflowInputForId(workflowInput.getId());
		WorkflowToken run = input == null ? null : m_store.getWorkflowTokenForId(input.getWorkflowTokenId());
		if (run == null || user == null) {
			return false;
		}
		if (user.hasAdminRights()) {
			return true;
		}
		return m_rights.rights(run.getWorkflowId(), user).indexOf(AccessRights.RIGHTS_EXECUTE) >= 0
				&& (assignees(input).isEmpty() || names(input, user));
	}

	/**
	 * @return whether the input names the user among its assignees or as its group (by
	 *         distinguished name)
	 */
	static boolean names(WorkflowInput input, VSOUser user) {
		return assignees(input).stream().anyMatch(dn -> dn.equalsIgnoreCase(user.getDistinguishedName()));
	}

	/**
	 * @return the distinguished names of the assignees and of the group the input names, empty when
	 *         it names none
	 */
	private static Set<String> assignees(WorkflowInput input) {
		Set<String> assignees = new HashSet<String>();
		if (input.getAssignees() != null) {
			for (WorkflowInput.IAssignee assignee : input.getAssignees()) {
				assignees.add(assignee.getLdapDn());
			}
		}
		assignees.add(input.getLdapGroupName());
		assignees.removeIf(dn -> !StringUtil.hasText(dn) || NULL_VALUE.equalsIgnoreCase(dn));
		return assignees;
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
