package com.vmware.o11n.service.factory;

import ch.dunes.model.IPackageable;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.configuration.ConfigurationElementContent;
import ch.dunes.model.configuration.ConfigurationImportOptions;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.resource.ResourceElementContent;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryFormatException;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.model.loader.CategoryFolder;
import com.vmware.o11n.model.loader.ModuleLoader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The configuration elements and the resource elements with their categories and contents: those
 * of the content folder, read at the start, and those the clients create, kept in memory. A folder
 * of the content folder that holds such elements is a category of them (a category of each kind),
 * whose id comes from its path; elements at the top of the content folder have no category.
 * <p>
 * An element moves by an update that names another category, a category by an update that names
 * another parent. A category is deleted only when empty. A new object without an id (or with a
 * "pseudo:" one) gets one. The queries of these objects name their fields (e.g. "categoryId",
 * "parentCategoryId", "name").
 */
public class ElementStore implements VSOFactoryStore.QueryPart {

	private final Tree<ConfigurationElementCategory, ConfigurationElement, ConfigurationElementContent> m_configs = new Tree<>(
			"configuration element", ConfigurationElementCategory::getParentConfigurationElementCategoryId,
			ConfigurationElement::getConfigurationElementCategoryId);

	private final Tree<ResourceElementCategory, ResourceElement, ResourceElementContent> m_resources = new Tree<>(
			"resource element", ResourceElementCategory::getParentResourceElementCategoryId,
			ResourceElement::getResourceElementCategoryId);

	/**
	 * @param content
	 *            the loader of the content folder, whose elements the store starts with
	 */
	public ElementStore(ModuleLoader content) {
		for (IPackageable element : content.getAllElements()) {
			List<String> path = new ArrayList<String>();
			for (CategoryFolder folder = content.getFolderForObject(element); folder != null
					&& !folder.isRoot(); folder = folder.getParent()) {
				path.add(0, folder.getName());
			}
			if (element instanceof ConfigurationElement) {
				ConfigurationElement config = (ConfigurationElement) element;
				config.setConfigurationElementCategoryId(configCategory(path));
				m_configs.m_elements.put(config.getId(), config);
				m_configs.m_contents.put(config.getId(), config.getConfigurationElementContent());
			} else if (element instanceof ResourceElement) {
				ResourceElement resource = (ResourceElement) element;
				resource.setResourceElementCategoryId(resourceCategory(path));
				resource.setContentSize(resource.getResourceElementContent().getContent().length);
				m_resources.m_elements.put(resource.getId(), resource);
				m_resources.m_contents.put(resource.getId(), resource.getResourceElementContent());
			}
		}
	}

	/**
	 * @return the id of the category of the folder path, made with its parents when missing; null
	 *         for the top of the content folder
	 */
	private String configCategory(List<String> path) {
		if (path.isEmpty()) {
			return null;
		}
		String id = pathId("ConfigurationElementCategory", path);
		if (!m_configs.m_categories.containsKey(id)) {
			ConfigurationElementCategory category = new ConfigurationElementCategory(id);
			category.setName(path.get(path.size() - 1));
			category.setParentConfigurationElementCategoryId(configCategory(path.subList(0, path.size() - 1)));
			m_configs.m_categories.put(id, category);
		}
		return id;
	}

	private String resourceCategory(List<String> path) {
		if (path.isEmpty()) {
			return null;
		}
		String id = pathId("ResourceElementCategory", path);
		if (!m_resources.m_categories.containsKey(id)) {
			ResourceElementCategory category = new ResourceElementCategory(id);
			category.setName(path.get(path.size() - 1));
			category.setParentResourceElementCategoryId(resourceCategory(path.subList(0, path.size() - 1)));
			m_resources.m_categories.put(id, category);
		}
		return id;
	}

	private static String pathId(String type, List<String> path) {
		return UUID.nameUUIDFromBytes((type + ":" + String.join("/", path)).getBytes(StandardCharsets.UTF_8)).toString();
	}

	@Override
	public DunesQueryResult query(String type, DunesQuery query) throws DunesQueryFormatException {
		Map<String, ? extends DunesObject> objects = "ConfigurationElementCategory".equals(type) ? m_configs.m_categories
				: "ConfigurationElement".equals(type) ? m_configs.m_elements
						: "ResourceElementCategory".equals(type) ? m_resources.m_categories
								: "ResourceElement".equals(type) ? m_resources.m_elements : null;
		if (objects == null) {
			return null;
		}
		List<? extends DunesObject> found = VSOFactoryStore.matching(objects.values(), query);
		return new DunesQueryResult(found, found.size());
	}

	// ---------------------------------------------------------------- configuration element categories

	public List<ConfigurationElementCategory> getRootConfigurationElementCategorys() {
		return m_configs.children(m_configs.m_categories, null, m_configs.m_parent);
	}

	/**
	 * @param parent
	 *            null for the root categories
	 */
	public List<ConfigurationElementCategory> getConfigurationElementCategorys(ConfigurationElementCategory parent) {
		return m_configs.children(m_configs.m_categories, id(parent), m_configs.m_parent);
	}

	public ConfigurationElementCategory getParentConfigurationElementCategory(ConfigurationElementCategory category)
			throws DunesServerException {
		return m_configs.category(m_configs.m_parent.apply(m_configs.stored(m_configs.m_categories, category)));
	}

	public ConfigurationElementCategory getConfigurationElementCategory(ConfigurationElement element)
			throws DunesServerException {
		return m_configs.category(m_configs.m_category.apply(m_configs.stored(m_configs.m_elements, element)));
	}

	public ConfigurationElementCategory insertConfigurationElementCategory(ConfigurationElementCategory category)
			throws DunesServerException {
		return m_configs.insertCategory(category);
	}

	public void updateConfigurationElementCategory(ConfigurationElementCategory category) throws DunesServerException {
		m_configs.updateCategory(category);
	}

	public void deleteConfigurationElementCategory(ConfigurationElementCategory category) throws DunesServerException {
		m_configs.deleteCategory(category);
	}

	public long getChildsCountForConfigurationElementCategory(ConfigurationElementCategory category) {
		return m_configs.count(category);
	}

	// ---------------------------------------------------------------- configuration elements

	public List<ConfigurationElement> getConfigurationElements(ConfigurationElementCategory category) {
		return m_configs.children(m_configs.m_elements, id(category), m_configs.m_category);
	}

	/**
	 * @return the element, null when there is none of that id
	 */
	public ConfigurationElement getConfigurationElementForId(String id) {
		return id == null ? null : m_configs.m_elements.get(id);
	}

	/**
	 * The element gets an empty content.
	 */
	public ConfigurationElement insertConfigurationElement(ConfigurationElement element) throws DunesServerException {
		return insertNewConfigurationElement(element, null, null);
	}

	public void updateConfigurationElementOnly(ConfigurationElement element) throws DunesServerException {
		m_configs.updateElement(element);
	}

	/**
	 * Stores the element and its content, which holds the values of its attributes.
	 */
	public void updateConfigurationElementWithContent(ConfigurationElement element, ConfigurationElementContent content)
			throws DunesServerException {
		m_configs.updateElement(element);
		putContent(element, content);
	}

	/**
	 * @return the content, null when the element has none
	 */
	public ConfigurationElementContent getConfigurationElementContent(ConfigurationElement element) {
		return m_configs.m_contents.get(element.getId());
	}

	/**
	 * @param content
	 *            null for an empty one
	 */
	public ConfigurationElement insertNewConfigurationElement(ConfigurationElement element,
			ConfigurationElementContent content, VersionHistory versionHistory) throws DunesServerException {
		m_configs.insertElement(element, false);
		putContent(element, content != null ? content : new ConfigurationElementContent(UUID.randomUUID().toString()));
		return element;
	}

	/**
	 * Inserts the element, or replaces the one of the same id; without the import of attribute
	 * values, an element already there keeps its content.
	 */
	public ConfigurationElement importConfigurationElement(ConfigurationElement element,
			ConfigurationElementContent content, VersionHistory versionHistory, ContentSignature contentSignature,
			ConfigurationImportOptions options) throws DunesServerException {
		boolean existed = m_configs.m_elements.containsKey(String.valueOf(element.getId()));
		m_configs.insertElement(element, true);
		if (!existed || options == null || options.getImportAttributeValues()) {
			putContent(element, content);
		}
		return element;
	}

	public void deleteConfigurationElement(ConfigurationElement element) throws DunesServerException {
		m_configs.deleteElement(element);
	}

	private void putContent(ConfigurationElement element, ConfigurationElementContent content) {
		if (content != null) {
			content.setConfigurationElementId(element.getId());
			m_configs.m_contents.put(element.getId(), content);
		}
	}

	// ---------------------------------------------------------------- resource element categories

	public List<ResourceElementCategory> getRootResourceElementCategorys() {
		return m_resources.children(m_resources.m_categories, null, m_resources.m_parent);
	}

	/**
	 * @param parent
	 *            null for the root categories
	 */
	public List<ResourceElementCategory> getResourceElementCategorys(ResourceElementCategory parent) {
		return m_resources.children(m_resources.m_categories, id(parent), m_resources.m_parent);
	}

	public ResourceElementCategory getParentResourceElementCategory(ResourceElementCategory category)
			throws DunesServerException {
		return m_resources.category(m_resources.m_parent.apply(m_resources.stored(m_resources.m_categories, category)));
	}

	public ResourceElementCategory getResourceElementCategory(ResourceElement element) throws DunesServerException {
		return m_resources.category(m_resources.m_category.apply(m_resources.stored(m_resources.m_elements, element)));
	}

	public ResourceElementCategory insertResourceElementCategory(ResourceElementCategory category)
			throws DunesServerException {
		return m_resources.insertCategory(category);
	}

	public void updateResourceElementCategory(ResourceElementCategory category) throws DunesServerException {
		m_resources.updateCategory(category);
	}

	public void deleteResourceElementCategory(ResourceElementCategory category) throws DunesServerException {
		m_resources.deleteCategory(category);
	}

	public long getChildsCountForResourceElementCategory(ResourceElementCategory category) {
		return m_resources.count(category);
	}

	// ---------------------------------------------------------------- resource elements

	public List<ResourceElement> getResourceElements(ResourceElementCategory category) {
		return m_resources.children(m_resources.m_elements, id(category), m_resources.m_category);
	}

	/**
	 * @return the element, null when there is none of that id
	 */
	public ResourceElement getResourceElementForId(String id) {
		return id == null ? null : m_resources.m_elements.get(id);
	}

	/**
	 * The element gets an empty content.
	 */
	public ResourceElement insertResourceElement(ResourceElement element) throws DunesServerException {
		return insertNewResourceElement(element, null, null);
	}

	public void updateResourceElementOnly(ResourceElement element) throws DunesServerException {
		m_resources.updateElement(element);
	}

	public void deleteResourceElement(ResourceElement element) throws DunesServerException {
		m_resources.deleteElement(element);
	}

	/**
	 * @param content
	 *            null for an empty one
	 */
	public ResourceElement insertNewResourceElement(ResourceElement element, ResourceElementContent content,
			VersionHistory versionHistory) throws DunesServerException {
		m_resources.insertElement(element, false);
		putContent(element, content != null ? content : new ResourceElementContent(UUID.randomUUID().toString()));
		return element;
	}

	/**
	 * Inserts the element, or replaces the one of the same id, with its content.
	 */
	public ResourceElement importResourceElement(ResourceElement element, ResourceElementContent content,
			VersionHistory versionHistory, ContentSignature contentSignature) throws DunesServerException {
		m_resources.insertElement(element, true);
		putContent(element, content);
		return element;
	}

	/**
	 * @return the content, null when the element has none
	 */
	public ResourceElementContent getResourceElementContent(ResourceElement element) {
		return m_resources.m_contents.get(element.getId());
	}

	public void updateResourceElementWithContent(ResourceElement element, ResourceElementContent content)
			throws DunesServerException {
		m_resources.updateElement(element);
		putContent(element, content);
	}

	public ResourceElementContent updateAndGetResourceElementContent(ResourceElement element,
			ResourceElementContent content) throws DunesServerException {
		updateResourceElementWithContent(element, content);
		return getResourceElementContent(element);
	}

	/**
	 * The element's size becomes that of the content.
	 */
	private void putContent(ResourceElement element, ResourceElementContent content) {
		if (content != null) {
			content.setResourceElementId(element.getId());
			element.setContentSize(content.getContent() == null ? 0 : content.getContent().length);
			m_resources.m_contents.put(element.getId(), content);
		}
	}

	// ----------------------------------------------------------------

	private static String id(DunesObject object) {
		return object == null ? null : object.getId();
	}

	/**
	 * The categories, elements and contents of one kind, by id (contents by the id of their
	 * element).
	 */
	private static class Tree<C extends DunesObject, E extends DunesObject, T> {

		private final String m_kind;
		private final Function<C, String> m_parent;
		private final Function<E, String> m_category;

		private final Map<String, C> m_categories = new ConcurrentHashMap<String, C>();
		private final Map<String, E> m_elements = new ConcurrentHashMap<String, E>();
		private final Map<String, T> m_contents = new ConcurrentHashMap<String, T>();

		Tree(String kind, Function<C, String> parent, Function<E, String> category) {
			m_kind = kind;
			m_parent = parent;
			m_category = category;
		}

		<O> List<O> children(Map<String, O> objects, String parentId, Function<O, String> parentOf) {
			List<O> children = new ArrayList<O>();
			for (O object : objects.values()) {
				if (parentId == null ? parentOf.apply(object) == null : parentId.equals(parentOf.apply(object))) {
					children.add(object);
				}
			}
			return children;
		}

		<O extends DunesObject> O stored(Map<String, O> objects, O object) throws DunesServerException {
			O stored = object == null || object.getId() == null ? null : objects.get(object.getId());
			if (stored == null) {
				throw new DunesServerException("No " + m_kind + (objects == m_categories ? " category '" : " '")
						+ (object == null ? null : object.getName()) + "'");
			}
			return stored;
		}

		/**
		 * @throws DunesServerException
		 *             when the id names no category
		 */
		C category(String id) throws DunesServerException {
			C category = id == null ? null : m_categories.get(id);
			if (id != null && category == null) {
				throw new DunesServerException("No " + m_kind + " category of id '" + id + "'");
			}
			return category;
		}

		C insertCategory(C category) throws DunesServerException {
			newId(category);
			category(m_parent.apply(category));
			m_categories.put(category.getId(), category);
			return category;
		}

		/**
		 * @throws DunesServerException
		 *             when the new parent is the category or one below it
		 */
		void updateCategory(C category) throws DunesServerException {
			stored(m_categories, category);
			for (C parent = category(m_parent.apply(category)); parent != null; parent = category(m_parent.apply(parent))) {
				if (parent.getId().equals(category.getId())) {
					throw new DunesServerException("The " + m_kind + " category '" + category.getName()
							+ "' cannot move into itself");
				}
			}
			m_categories.put(category.getId(), category);
		}

		void deleteCategory(C category) throws DunesServerException {
			stored(m_categories, category);
			if (count(category) > 0) {
				throw new DunesServerException("The " + m_kind + " category '" + category.getName() + "' is not empty");
			}
			m_categories.remove(category.getId());
		}

		long count(C category) {
			return children(m_categories, category.getId(), m_parent).size()
					+ children(m_elements, category.getId(), m_category).size();
		}

		/**
		 * @param replace
		 *            whether an element of the same id is replaced, else refused
		 */
		E insertElement(E element, boolean replace) throws DunesServerException {
			newId(element);
			if (!replace && m_elements.containsKey(element.getId())) {
				throw new DunesServerException("A " + m_kind + " of id '" + element.getId() + "' already exists");
			}
			category(m_category.apply(element));
			m_elements.put(element.getId(), element);
			return element;
		}

		void updateElement(E element) throws DunesServerException {
			stored(m_elements, element);
			category(m_category.apply(element));
			m_elements.put(element.getId(), element);
		}

		void deleteElement(E element) throws DunesServerException {
			stored(m_elements, element);
			m_elements.remove(element.getId());
			m_contents.remove(element.getId());
		}

		private static void newId(DunesObject object) {
			if (object.getId() == null || object.getId().startsWith("pseudo:")) {
				object.setId(UUID.randomUUID().toString(), true);
			}
		}
	}
}
