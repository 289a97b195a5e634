package com.vmware.o11n.service.factory;

import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.ScriptModuleContent;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.model.dunes.xml.XmlScriptModuleReader;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.model.loader.ModuleLoader;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The actions of the content folder edited through the repository, and their versions. An action
 * is the file "&lt;name&gt;.action" of the folder of its module ("com.example.math":
 * "com/example/math"), written as the package import writes one, and read again by the content
 * loader, so that the scripts call it as it is now. A changed action keeps its earlier contents in
 * its version history (see {@link PackageStore#getVersionHistory}), and goes back to one of them
 * on a revert. A deleted action keeps its history, marked deleted, and its last state, from which
 * it is restored.
 */
public class ActionStore {

	private static final String TYPE = "ScriptModule";

	private final VSOFactoryStore m_store;
	private final ModuleLoader m_content;
	private final PackageStore m_packages;

	/** the last state of the deleted actions, by id */
	private final Map<String, ScriptModule> m_deleted = new ConcurrentHashMap<String, ScriptModule>();

	/**
	 * @param content
	 *            the loader of the content folder, whose actions this store edits
	 * @param packages
	 *            the store that writes the actions into the content folder and keeps the version
	 *            histories
	 */
	public ActionStore(VSOFactoryStore store, ModuleLoader content, PackageStore packages) {
		m_store = store;
		m_content = content;
		m_packages = packages;
	}

	// ---------------------------------------------------------------- actions

	/**
	 * The action gets an id of its own when it has none; it is written into the folder of its
	 * module (its category id), with its history when one is given.
	 */
	public ScriptModule insertNewScriptModule(ScriptModule action, ScriptModuleContent content, VersionHistory history)
			throws DunesServerException {
		if (action.getId() == null) {
			action.setId(UUID.randomUUID().toString(), true);
		}
		return m_packages.importScriptModule(action, content, history, null);
	}

	/**
	 * The action gets an empty content.
	 */
	public ScriptModule insertScriptModule(ScriptModule action) throws DunesServerException {
		action.initScriptModuleContent();
		return insertNewScriptModule(action, action.getScriptModuleContent(), null);
	}

	/**
	 * Writes the action with the content it has.
	 */
	public void updateScriptModuleOnly(ScriptModule action) throws DunesServerException {
		updateScriptModuleWithContent(action, stored(action.getId()).getScriptModuleContent());
	}

	/**
	 * Writes the action with the content into the folder of the module it names (none: the one it
	 * is in).
	 */
	public void updateScriptModuleWithContent(ScriptModule action, ScriptModuleContent content)
			throws DunesServerException {
		if (action.getScriptModuleCategoryId() == null) {
			action.setScriptModuleCategoryId(stored(action.getId()).getScriptModuleCategoryId());
		}
		m_packages.importScriptModule(action, content, null, null);
	}

	/**
	 * Deletes the file of the action. Its history (made when it has none) keeps its last content
	 * and is marked deleted.
	 */
	public void deleteScriptModule(ScriptModule action) throws DunesServerException {
		ScriptModule stored = stored(action.getId());
		// its content loaded while the loader still has it: it is kept for a restore
		stored.getScriptModuleContent();
		VersionHistory history = m_packages.getVersionHistory(stored.getId());
		if (history == null) {
			history = new VersionHistory(null);
			history.setDunesObjectId(stored.getId());
			m_packages.insertVersionHistory(history);
		}
		String version = stored.getVersion() == null ? "0.0.0" : stored.getVersion();
		VersionHistoryItem item = history.findVersion(version);
		if (item == null) {
			item = new VersionHistoryItem(version, "Deleted", VSOFactoryStore.currentUser().getVcoUser().getDisplayName());
			history.insertVersionHistoryItem(item);
		}
		if (!item.isContentInitialized()) {
			item.setElementContent(stored.getVersionContent());
			history.fillXmlContentFromVersionHistoryItems();
		}
		history.setParentDunesObjectName(TYPE);
		history.setDeletionDate(new Date());
		m_deleted.put(stored.getId(), stored);
		m_packages.delete(stored);
	}

	/**
	 * The action goes back to the content of that version of its history (its version then).
	 *
	 * @throws DunesServerException
	 *             when its history has no content of that version
	 */
	public ScriptModule revertScriptModuleToVersion(ScriptModule action, String versionId) throws DunesServerException {
		ScriptModule stored = stored(action.getId());
		VersionHistory history = m_packages.getVersionHistory(stored.getId());
		String content = history == null ? null : m_packages.getVersionHistoryContent(history, versionId);
		if (content == null) {
			throw new DunesServerException("The action '" + stored.getName() + "' has no content of version " + versionId);
		}
		ScriptModule reverted = (ScriptModule) new XmlScriptModuleReader().readFromXml(content);
		reverted.setId(stored.getId(), true);
		reverted.setScriptModuleCategoryId(stored.getScriptModuleCategoryId());
		return m_packages.importScriptModule(reverted, reverted.getScriptModuleContent(), null, null);
	}

	/**
	 * Writes a deleted action back, as it was, into the folder of its module; its history is no
	 * longer marked deleted.
	 *
	 * @param versionId
	 *            the id of the action's history
	 */
	public ScriptModule restoreScriptModuleFromVersionHistory(String versionId) throws DunesServerException {
		for (VersionHistory history : m_packages.findDeletedVersionHistoriesByType(TYPE)) {
			ScriptModule deleted = m_deleted.get(history.getDunesObjectId());
			if (deleted != null && versionId.equals(history.getId())) {
				ScriptModule restored = m_packages.importScriptModule(deleted, deleted.getScriptModuleContent(), null, null);
				m_deleted.remove(deleted.getId());
				history.setDeletionDate(null);
				return restored;
			}
		}
		throw new DunesServerException("No deleted action of history '" + versionId + "'");
	}

	private ScriptModule stored(String id) throws DunesServerException {
		Object stored = id == null ? null : m_content.getObjectWithId(id);
		if (!(stored instanceof ScriptModule)) {
			throw new DunesServerException("No action of id '" + id + "'");
		}
		return (ScriptModule) stored;
	}

	// ---------------------------------------------------------------- modules (folders)

	/**
	 * Renames the module (its id the former name, its name the new one): its folder moves.
	 */
	public void updateScriptModuleCategory(ScriptModuleCategory category) throws DunesServerException {
		m_packages.moveFolder(category.getId().replace('.', '/'), category.getName().replace('.', '/'));
	}

	/**
	 * Deletes the folder of the module, when it is empty.
	 */
	public void deleteScriptModuleCategory(ScriptModuleCategory category) throws DunesServerException {
		m_packages.deleteFolder(category.getId().replace('.', '/'));
	}

	public long getChildsCountForScriptModueCategory(ScriptModuleCategory category) {
		return m_store.getScriptModules(category).size();
	}
}
