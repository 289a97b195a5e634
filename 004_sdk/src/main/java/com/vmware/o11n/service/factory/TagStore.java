package com.vmware.o11n.service.factory;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.tagging.HasTagCondition;
import ch.dunes.model.tagging.ImportTagsCommand;
import ch.dunes.model.tagging.SearchScope;
import ch.dunes.model.tagging.TagImportMode;
import ch.dunes.model.tagging.TagInstance;
import ch.dunes.model.tagging.TagObjectCommand;
import ch.dunes.model.tagging.TagQuery;
import ch.dunes.model.tagging.UntagObjectCommand;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The tags of the server's objects, kept in memory. A global tag is seen by every user; a private
 * one only by the user who set it. An object holds a tag name at most once in each of these
 * scopes; names are compared without regard to case.
 */
public class TagStore {

	/** the prefix of the global tags' names among the tags in use (as in the tag queries of scripts) */
	private static final String GLOBAL_PREFIX = ":";

	private final List<Entry> m_entries = new ArrayList<Entry>();

	/**
	 * Sets the tag, in place of the one of the same name the object has in that scope.
	 */
	public synchronized TagInstance tag(TagObjectCommand cmd) throws DunesServerException {
		String owner = cmd.isGlobal() ? null : owner();
		TagInstance tag = new TagInstance.Builder(cmd.getTag()).value(cmd.getValue()).global(cmd.isGlobal())
				.objectUri(cmd.getObjectUri()).build();
		m_entries.removeIf(entry -> entry.is(tag.getRefObjUri(), owner) && entry.named(cmd.getTag()));
		m_entries.add(new Entry(owner, tag));
		return tag;
	}

	public synchronized void untag(UntagObjectCommand cmd) throws DunesServerException {
		String owner = cmd.isGlobal() ? null : owner();
		for (String name : cmd.getTags()) {
			m_entries.removeIf(entry -> entry.is(cmd.getObjectUri().toString(), owner) && entry.named(name));
		}
	}

	/**
	 * @param owner
	 *            the URI of the tagged object
	 */
	public synchronized List<TagInstance> findTagsForObject(String owner, SearchScope scope) throws DunesServerException {
		String user = scope == SearchScope.GLOBAL ? null : owner();
		List<TagInstance> tags = new ArrayList<TagInstance>();
		for (Entry entry : m_entries) {
			boolean global = entry.m_tag.getTag().isGlobal();
			if (entry.m_tag.getRefObjUri().equals(owner) && (global ? scope != SearchScope.PRIVATE
					: scope != SearchScope.GLOBAL && user.equals(entry.m_owner))) {
				tags.add(entry.m_tag);
			}
		}
		return tags;
	}

	/**
	 * @return the URIs of the objects that have tags the current user sees, sorted
	 */
	public synchronized List<String> findAllTagOwners() throws DunesServerException {
		String user = owner();
		Set<String> owners = new TreeSet<String>();
		for (Entry entry : m_entries) {
			if (entry.m_owner == null || entry.m_owner.equals(user)) {
				owners.add(entry.m_tag.getRefObjUri());
			}
		}
		return new ArrayList<String>(owners);
	}

	/**
	 * @param owner
	 *            the URI of the tagged object
	 * @return the names of its global tags and of the current user's private ones, sorted
	 */
	public List<String> findTagNamesByOwner(String owner) throws DunesServerException {
		Set<String> names = new TreeSet<String>();
		for (TagInstance tag : findTagsForObject(owner, SearchScope.GLOBAL_AND_PRIVATE)) {
			names.add(tag.getTag().getName());
		}
		return new ArrayList<String>(names);
	}

	/**
	 * @param owner
	 *            the URI of the tagged object
	 * @return its global tag and the current user's private one of that name
	 */
	public List<TagInstance> findTagsByTagNameAndOwner(String tagName, String owner) throws DunesServerException {
		List<TagInstance> tags = findTagsForObject(owner, SearchScope.GLOBAL_AND_PRIVATE);
		tags.removeIf(tag -> !tag.getTag().getName().equalsIgnoreCase(tagName));
		return tags;
	}

	/**
	 * Removes the tags of the object, global and private ones of every user.
	 *
	 * @param ownerId
	 *            the URI of the tagged object
	 */
	public synchronized void removeTagsOwnedBy(String ownerId) {
		m_entries.removeIf(entry -> entry.m_tag.getRefObjUri().equals(ownerId));
	}

	/**
	 * Sets the tags of the imported objects (private ones as the current user's): in place of
	 * those of the same name, or only where the object has none of that name in that scope, as the
	 * command's mode says.
	 */
	public synchronized void importTags(ImportTagsCommand command) throws DunesServerException {
		if (command.getImportMode() == TagImportMode.DoNotImport) {
			return;
		}
		for (ImportTagsCommand.TagData data : command.getTags()) {
			String owner = data.isGlobal() ? null : owner();
			if (command.getImportMode() == TagImportMode.ImportAndOverwriteExistingValue || m_entries.stream()
					.noneMatch(entry -> entry.is(data.getObjectUri().toString(), owner) && entry.named(data.getTag()))) {
				TagObjectCommand cmd = new TagObjectCommand().object(data.getObjectUri()).withTag(data.getTag())
						.withTagValue(data.getValue());
				tag(data.isGlobal() ? cmd.globally() : cmd);
			}
		}
	}

	/**
	 * @return the names of the global tags (":" and the name) and of the current user's private
	 *         tags, sorted
	 */
	public synchronized List<String> findAllTagsInUse() throws DunesServerException {
		String user = owner();
		Set<String> names = new TreeSet<String>();
		for (Entry entry : m_entries) {
			if (entry.m_owner == null) {
				names.add(GLOBAL_PREFIX + entry.m_tag.getTag().getName());
			} else if (entry.m_owner.equals(user)) {
				names.add(entry.m_tag.getTag().getName());
			}
		}
		return new ArrayList<String>(names);
	}

	/**
	 * @return the objects (of the query's type, when it names one) that have every tag the query
	 *         asks for, with the value it asks for when it gives one
	 */
	public List<Object> queryByTags(TagQuery query) throws DunesServerException {
		String user = owner();
		Map<String, String> found = new LinkedHashMap<String, String>();
		synchronized (this) {
			for (Entry entry : m_entries) {
				String uri = entry.m_tag.getRefObjUri();
				if ((query.getType() == null || query.getType().equals(entry.m_tag.getRefObjType()))
						&& query.getConditions().stream().allMatch(condition -> has(uri, condition, user))) {
					found.put(uri, entry.m_tag.getRefObjType());
				}
			}
		}
		List<Object> objects = new ArrayList<Object>();
		IVSOFactory repository = Bootstrap.getBean("repository", IVSOFactory.class);
		for (Map.Entry<String, String> object : found.entrySet()) {
			try {
				objects.add(TypeConverter.getSharedConverter().toObject(object.getValue(), object.getKey(), repository));
			} catch (Exception e) {
				throw new DunesServerException("Unable to find the tagged object " + object.getKey(), e);
			}
		}
		return objects;
	}

	private boolean has(String uri, HasTagCondition condition, String user) {
		for (Entry entry : m_entries) {
			if (entry.is(uri, condition.isGlobal() ? null : user) && entry.named(condition.getTag())
					&& (condition.getValue() == null || condition.getValue().equals(entry.m_tag.getValue()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the owner of the current user's private tags
	 */
	private static String owner() throws DunesServerException {
		return VSOFactoryStore.currentUser().getVcoUser().getDistinguishedName();
	}

	/**
	 * A tag set on an object, with the user whose private tag it is (null for a global tag).
	 */
	private static class Entry {

		final String m_owner;
		final TagInstance m_tag;

		Entry(String owner, TagInstance tag) {
			m_owner = owner;
			m_tag = tag;
		}

		boolean is(String uri, String owner) {
			return m_tag.getRefObjUri().equals(uri) && (owner == null ? m_owner == null : owner.equals(m_owner));
		}

		boolean named(String name) {
			return m_tag.getTag().getName().equalsIgnoreCase(name);
		}
	}
}
