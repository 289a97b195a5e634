package com.vmware.o11n.service.factory;

import ch.dunes.model.IPackageable;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyContent;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.xml.XmlPolicyContentReader;
import ch.dunes.scripting.handler.mbean.IPolicyCenter;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.model.loader.CategoryFolder;
import com.vmware.o11n.model.loader.ModuleLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.SerializationUtils;

/**
 * The policies of the repository, kept in memory with their content and state, and the policy
 * templates of the content folder: its "*.rules" files, whose categories are its folders (the id of
 * one is its path, "" for the top). A new, changed or imported template is written there, as the
 * package import writes workflows. Starting, stopping and resetting a policy goes to the policy
 * center, which runs it and sets its state here.
 */
public class PolicyStore {

	private final IPolicyCenter m_center;
	private final ModuleLoader m_content;
	private final PackageStore m_packages;

	private final Map<String, Policy> m_policies = new ConcurrentHashMap<String, Policy>();
	/** the XML content of each policy, by policy id */
	private final Map<String, String> m_contents = new ConcurrentHashMap<String, String>();
	private final Map<String, String> m_states = new ConcurrentHashMap<String, String>();

	/**
	 * @param content
	 *            the loader of the content folder, whose policy templates ("*.rules") this store
	 *            serves
	 * @param packages
	 *            the store that writes the templates into the content folder
	 */
	public PolicyStore(IPolicyCenter center, ModuleLoader content, PackageStore packages) {
		m_center = center;
		m_content = content;
		m_packages = packages;
	}

	// ---------------------------------------------------------------- templates (content folder)

	/**
	 * @return the template of the content folder with that id, or null
	 */
	public PolicyTemplate getPolicyTemplateForId(String id) {
		Object stored = m_content.getObjectWithId(id);
		return stored instanceof PolicyTemplate ? (PolicyTemplate) stored : null;
	}

	public List<PolicyTemplate> getPolicyTemplates(PolicyTemplateCategory category) throws DunesServerException {
		List<PolicyTemplate> templates = new ArrayList<PolicyTemplate>();
		for (IPackageable element : folder(category).getElements()) {
			if (element instanceof PolicyTemplate) {
				templates.add((PolicyTemplate) element);
			}
		}
		return templates;
	}

	/**
	 * The template gets an id of its own when it has none; it is written into the folder of its
	 * category.
	 */
	public PolicyTemplate insertNewPolicyTemplate(PolicyTemplate template, PolicyContent content, VersionHistory history)
			throws DunesServerException {
		if (template.getId() == null) {
			template.setId(UUID.randomUUID().toString(), true);
		}
		return write(template, content, history);
	}

	/**
	 * The template gets an empty content.
	 */
	public PolicyTemplate insertPolicyTempate(PolicyTemplate template) throws DunesServerException {
		template.initPolicyContent();
		return insertNewPolicyTemplate(template, template.getPolicyContent(), null);
	}

	/**
	 * Writes the template with the content it has, in the folder of the category it names (none:
	 * the one it is in).
	 */
	public void updatePolicyTempateOnly(PolicyTemplate template) throws DunesServerException {
		updatePolicyWithContent(template, storedTemplate(template).getPolicyContent());
	}

	public void deletePolicyTempate(PolicyTemplate template) throws DunesServerException {
		m_packages.delete(storedTemplate(template));
	}

	/**
	 * Writes the template of a package into the folder of its category.
	 */
	public PolicyTemplate importPolicyTemplate(PolicyTemplate template, PolicyContent content, VersionHistory history,
			ContentSignature signature) throws DunesServerException {
		m_packages.keepSignature(signature, template.getId());
		return write(template, content, history);
	}

	/**
	 * @return the template as the content loader read it from its file
	 */
	private PolicyTemplate write(PolicyTemplate template, PolicyContent content, VersionHistory history)
			throws DunesServerException {
		template.setDunesObjectContent(content);
		new XmlPolicyContentReader().loadAndFillPolicyGeneric(template, true);
		return (PolicyTemplate) m_packages.write(template, template.getPolicyTemplateCategoryId(), history);
	}

	private PolicyTemplate storedTemplate(PolicyTemplate template) throws DunesServerException {
		PolicyTemplate stored = getPolicyTemplateForId(template.getId());
		if (stored == null) {
			throw new DunesServerException("No policy template of id '" + template.getId() + "'");
		}
		return stored;
	}

	// ---------------------------------------------------------------- template categories (folders)

	public List<PolicyTemplateCategory> getRootPolicyTemplateCategorys() {
		return new ArrayList<PolicyTemplateCategory>(
				Collections.singletonList(category(m_content.getDefaultRootVirtualFolder().getRelativePath())));
	}

	public List<PolicyTemplateCategory> getPolicyTemplateCategorys(PolicyTemplateCategory category)
			throws DunesServerException {
		List<PolicyTemplateCategory> categories = new ArrayList<PolicyTemplateCategory>();
		for (CategoryFolder child : folder(category).getChildren()) {
			categories.add(category(child.getRelativePath()));
		}
		return categories;
	}

	/**
	 * @return the category of the template's folder, null when there is no such template
	 */
	public PolicyTemplateCategory getPolicyTemplateCategory(PolicyTemplate template) {
		PolicyTemplate stored = getPolicyTemplateForId(template.getId());
		return stored == null ? null : category(m_content.getFolderForObject(stored).getRelativePath());
	}

	/**
	 * @return the category of the parent folder, null at the top
	 */
	public PolicyTemplateCategory getParentPolicyTemplateCategory(PolicyTemplateCategory category) {
		String parent = category(category.getId()).getParentPolicyTemplateCategoryId();
		return parent == null ? null : category(parent);
	}

	public long getChildsCountForPolicyTemplateCategory(PolicyTemplateCategory category) throws DunesServerException {
		return getPolicyTemplateCategorys(category).size() + getPolicyTemplates(category).size();
	}

	/**
	 * Makes the folder of the category in that of its parent (none: at the top).
	 */
	public PolicyTemplateCategory insertPolicyTemplateCategory(PolicyTemplateCategory category)
			throws DunesServerException {
		String path = PackageStore.path(category.getParentPolicyTemplateCategoryId(), category.getName());
		m_packages.directory(path);
		return category(path);
	}

	/**
	 * Renames the folder of the category, or moves it into the folder of another parent.
	 */
	public void updatePolicyTemplateCategory(PolicyTemplateCategory category) throws DunesServerException {
		m_packages.moveFolder(category.getId(),
				PackageStore.path(category.getParentPolicyTemplateCategoryId(), category.getName()));
	}

	/**
	 * Deletes the folder of the category, when it is empty.
	 */
	public void deletePolicyTemplateCategory(PolicyTemplateCategory category) throws DunesServerException {
		m_packages.deleteFolder(category.getId());
	}

	private CategoryFolder folder(PolicyTemplateCategory category) throws DunesServerException {
		CategoryFolder folder = m_content.getVirtualFolder(category.getId());
		if (folder == null) {
			throw new DunesServerException("No policy template category '" + category.getId() + "'");
		}
		return folder;
	}

	/**
	 * @return the category of the folder at the path
	 */
	private static PolicyTemplateCategory category(String path) {
		PolicyTemplateCategory category = new PolicyTemplateCategory(path);
		category.setName(path.substring(path.lastIndexOf('/') + 1));
		category.setParentPolicyTemplateCategoryId(path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : null);
		return category;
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
	 * A running policy is stopped first.
	 */
	public void deletePolicy(Policy policy) throws DunesServerException {
		String id = stored(policy.getId()).getId();
		if (!Policy.STATE_STOPPED.equals(m_states.get(id))) {
			stopPolicy(policy);
		}
		m_policies.remove(id);
		m_contents.remove(id);
		m_states.remove(id);
	}

	/**
	 * @return the policies of the holder (e.g. the plug-in object they watch)
	 */
	public List<Policy> getPoliciesForHolderId(String holderId) {
		return VSOFactoryStore.filtered(m_policies.values(), policy -> holderId.equals(policy.getHolderId()));
	}

	/**
	 * @param stateName
	 *            e.g. {@link Policy#STATE_STARTED}
	 */
	public List<Policy> getPoliciesForState(String stateName) {
		return VSOFactoryStore.filtered(m_policies.values(), policy -> stateName.equals(m_states.get(policy.getId())));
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
	 * Saves the policy and its content; a template is written with the content into the folder of
	 * the category it names (none: the one it is in).
	 */
	public void updatePolicyWithContent(PolicyGeneric policy, PolicyContent content) throws DunesServerException {
		if (policy instanceof PolicyTemplate) {
			PolicyTemplate template = (PolicyTemplate) policy;
			if (template.getPolicyTemplateCategoryId() == null) {
				template.setPolicyTemplateCategoryId(getPolicyTemplateCategory(storedTemplate(template)).getId());
			}
			write(template, content, null);
			return;
		}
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
