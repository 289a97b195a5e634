package com.vmware.o11n.service.factory;

import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyContent;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.scripting.handler.mbean.IPolicyCenter;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.model.loader.ModuleLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.SerializationUtils;

/**
 * The policies of the repository, kept in memory with their content and state, and the policy
 * templates of the content folder. Starting, stopping and resetting a policy goes to the policy
 * center, which runs it and sets its state here.
 */
public class PolicyStore {

	private final IPolicyCenter m_center;
	private final ModuleLoader m_content;

	private final Map<String, Policy> m_policies = new ConcurrentHashMap<String, Policy>();
	/** the XML content of each policy, by policy id */
	private final Map<String, String> m_contents = new ConcurrentHashMap<String, String>();
	private final Map<String, String> m_states = new ConcurrentHashMap<String, String>();

	/**
	 * @param content
	 *            the loader of the content folder, whose policy templates ("*.rules") this store
	 *            serves
	 */
	public PolicyStore(IPolicyCenter center, ModuleLoader content) {
		m_center = center;
		m_content = content;
	}

	// ---------------------------------------------------------------- templates (content folder)

	/**
	 * @return the template of the content folder with that id, or null
	 */
	public PolicyTemplate getPolicyTemplateForId(String id) {
		Object stored = m_content.getObjectWithId(id);
		return stored instanceof PolicyTemplate ? (PolicyTemplate) stored : null;
	}

	// ---------------------------------------------------------------- policies

	/**
	 * Stores a copy of the policy, stopped; a policy without id gets a new one.
	 */
	public Policy insertPolicy(Policy policy) {
		Policy stored = (Policy) SerializationUtils.clone(policy);
		if (stored.getId() == null) {
			stored.setId(UUID.randomUUID().toString());
		}
		m_policies.put(stored.getId(), stored);
		m_states.put(stored.getId(), Policy.STATE_STOPPED);
		return stored;
	}

	public void updatePolicyOnly(Policy policy) throws DunesServerException {
		m_policies.put(stored(policy.getId()).getId(), (Policy) SerializationUtils.clone(policy));
	}

	public Policy getPolicyForId(String id) {
		return id == null ? null : m_policies.get(id);
	}

	public Collection<Policy> getAllPolicies() {
		return new ArrayList<Policy>(m_policies.values());
	}

	/**
	 * @return the content of the policy, or of a template of the content folder; an empty content
	 *         for a policy none was saved for
	 */
	public PolicyContent getPolicyContent(PolicyGeneric policy) throws DunesServerException {
		if (policy instanceof PolicyTemplate) {
			PolicyTemplate template = getPolicyTemplateForId(policy.getId());
			return template == null ? null : template.getPolicyContent();
		}
		PolicyContent content = new PolicyContent(null, stored(policy.getId()).getId());
		content.setParentObjectId(policy.getId());
		content.setXmlContent(m_contents.get(policy.getId()));
		return content;
	}

	/**
	 * Saves the policy and its content; the templates of the content folder can't be changed.
	 */
	public void updatePolicyWithContent(PolicyGeneric policy, PolicyContent content) throws DunesServerException {
		if (!(policy instanceof Policy)) {
			throw new DunesServerException("Only policies can be saved, not '" + policy.getName() + "'");
		}
		updatePolicyOnly((Policy) policy);
		m_contents.put(policy.getId(), content.getXmlContent());
	}

	// ---------------------------------------------------------------- running

	/**
	 * Runs the policy as the current user.
	 */
	public void startPolicy(Policy policy) throws DunesServerException {
		startPolicy(policy, VSOFactoryStore.currentUser().getToken());
	}

	public void startPolicy(Policy policy, IUserToken user) throws DunesServerException {
		m_center.startPolicy(stored(policy.getId()).getId(), user);
	}

	public void stopPolicy(Policy policy) throws DunesServerException {
		stopPolicy(policy, VSOFactoryStore.currentUser().getToken());
	}

	public void stopPolicy(Policy policy, IUserToken user) throws DunesServerException {
		m_center.stopPolicy(stored(policy.getId()).getId(), user);
	}

	/**
	 * A running policy starts again from its saved content.
	 */
	public void resetPolicy(Policy policy) throws DunesServerException {
		m_center.resetPolicy(stored(policy.getId()).getId(), VSOFactoryStore.currentUser().getToken());
	}

	public String getPolicyState(Policy policy) throws DunesServerException {
		return m_states.get(stored(policy.getId()).getId());
	}

	public Policy updatePolicyState(Policy policy, String state) throws DunesServerException {
		Policy stored = stored(policy.getId());
		m_states.put(stored.getId(), state);
		return stored;
	}

	private Policy stored(String id) throws DunesServerException {
		Policy policy = getPolicyForId(id);
		if (policy == null) {
			throw new DunesServerException("Unable to find policy with ID : " + id);
		}
		return policy;
	}
}
