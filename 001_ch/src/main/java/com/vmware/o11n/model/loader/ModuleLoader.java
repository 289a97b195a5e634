/*
 * Keeps the elements found in package locations in three linked structures: an id-keyed table of
 * entries (element plus metadata), a tree of category folders under named roots, and a map from
 * origin URIs to elements. load() rebuilds the id table by running each locator against this
 * loader, and getObjectWithId refuses to answer until a load has finished. refreshElementAt marks
 * everything under one origin as removed in a RefreshDelta, lets the locators re-register what
 * still exists, and then purges whatever stayed marked. Lookups by id, path and legacy category id
 * fall back to the parent loader when nothing is found locally.
 */
package com.vmware.o11n.model.loader;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.model.IPackageable;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.workflow.Workflow;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModuleLoader {

	protected static final Logger log = LoggerFactory
			.getLogger(ModuleLoader.class);

	/**
	 * One locator per package URL, in the same order as the URLs, so getLocations can map them
	 * back; empty when no URLs are given.
	 */
	private PackageLocator[] locators;
	/**
	 * Swapped for a new table by initResourceMap rather than cleared in place, so an iterator
	 * handed out earlier keeps walking the old table.
	 */
	private Hashtable<String, ElementEntry<IPackageable>> resources = new Hashtable<String, ElementEntry<IPackageable>>();
	/**
	 * Weak references, so this map does not keep folders alive; entries whose folder was collected
	 * are dropped lazily in findCategoryFolderForId, and the whole map is cleared on each load.
	 */
	private final Hashtable<String, WeakReference<CategoryFolder>> foldersByLegacyId = new Hashtable<String, WeakReference<CategoryFolder>>();

	/**
	 * Root name to root folder, with "" as the default root; guarded by synchronizing on the map
	 * itself.
	 */
	private Map<String, RootCategoryFolder> roots = new HashMap<String, RootCategoryFolder>();
	/**
	 * Each element is meant to have at most one origin: saveElementOrigin removes the element's
	 * old URI before adding the new one.
	 */
	private Map<URI, IPackageable> originToElement = new HashMap<URI, IPackageable>();
	/**
	 * Non-null only while refreshElementAt runs; the newObjectRegistered, newCategoryCreated and
	 * categoryRegistered hooks record changes only then.
	 */
	private RefreshDelta activeDelta;
	private KeyStoreManager keyStoreManager;
	private final Object loadingLock = new Object();
	/**
	 * -1 until a load completes; set only after every locator has run without a runtime failure.
	 */
	private long lastLoad = -1;
	private ModuleLoader parent;
	private ProblemReporter problemsCollector = new ProblemReporter(this);

	/**
	 * A null locatorType lets the factory pick a locator from the URL alone. A factory
	 * InstantiationException is rethrown as IOException naming the URL, and no loader is built.
	 */
	protected ModuleLoader(ModuleLoader parent, URL[] packageUrls,
			String locatorType, KeyStoreManager ksManager,
			PackageLocatorSpecification spec) throws IOException {
		this.parent = parent;
		this.keyStoreManager = ksManager;
		// An empty array lets load, refresh and getLocations loop zero times instead of checking
		// for null.
		if (packageUrls == null || packageUrls.length == 0)
			locators = new PackageLocator[0];
		else {

			locators = new PackageLocator[packageUrls.length];
			PackageLocatorFactory factory = PackageLocatorFactory
					.newFactory(spec);

			for (int i = 0; i < packageUrls.length; i++) {
				try {
					if (locatorType == null)
						locators[i] = factory.createPackageLocator(packageUrls[i]);
					else
						locators[i] = factory.createPackageLocator(locatorType, packageUrls[i]);
				} catch (InstantiationException e) {
					throw new IOException("Error while creating locator for URL '"
							+ packageUrls[i] + "' : " + e.getMessage(), e);

				}
			}
		}
	}

	public ModuleLoader(ModuleLoader parent, URL[] packagesUrls,
			KeyStoreManager keyStoreManager, PackageLocatorSpecification spec)
			throws IOException {
		this(parent, packagesUrls, null, keyStoreManager, spec);

	}

	public ModuleLoader(ModuleLoader parent, URL[] packagesUrls,
			KeyStoreManager keyStoreManager) throws IOException {
		this(parent, packagesUrls, keyStoreManager, null);

	}

	public ModuleLoader(URL[] packagesUrls, KeyStoreManager keyStoreManager)
			throws IOException {
		this(null, packagesUrls, keyStoreManager);
	}

	public ModuleLoader(URL[] packageUrls, String locatorType, KeyStoreManager keyStoreManager) throws IOException {
		this(null, packageUrls, locatorType, keyStoreManager, null);
	}

	/**
	 * The loaded check covers only this loader; the parent applies its own check when the search
	 * recurses. A local entry shadows one with the same id in the parent, and null comes back when
	 * neither has it.
	 */
	public Object getObjectWithId(String id) {

		if (lastLoad == -1) {
			throw new IllegalStateException(
					"Module not yet loaded, call loadPackages() first");
		}

		ElementEntry<IPackageable> result = resources.get(id);

		// Search on the parent
		if (result == null && parent != null)
			return parent.getObjectWithId(id);

		return result != null ? result.getElement() : null;
	}

	public void registerUrlObject(IPackageable object, CategoryFolder category,
			Properties metadata) {

		// The id is checked before any table changes, so a null id leaves the loader untouched.
		String id = object.getId();
		if (id == null) {
			throw new NullPointerException("Object '" + object
					+ "',ID cannot be null");
		}

		ElementEntry<IPackageable> entry = new ElementEntry<IPackageable>(
				object, metadata);
		ElementEntry<IPackageable> oldEntry = resources.put(id, entry);

		// The old element leaves its folder before the new object is added, because
		// getFolderForObject matches by id and would otherwise also find the new object.
		if (oldEntry != null) {
			// The replaced element leaves its folder and its origin.
			CategoryFolder oldFolder = getFolderForObject(oldEntry.getElement());
			if (oldFolder != null) {
				oldFolder.removeElement(oldEntry.getElement());
			}
			removeElementOrigin(oldEntry.getElement());
		}
		category.addElement(object);

		// Save the origin of the element
		saveElementOrigin(entry.getElement(), metadata);
		// Reports null as the replaced element for a first-time id, so an active delta can tell an
		// addition from a replacement.
		newObjectRegistered(entry.getElement(), oldEntry != null ? oldEntry
				.getElement() : null);
	}

	/**
	 * @param object
	 *            the element to remove
	 */
	public void unregisterUrlObject(IPackageable object) {
		// A refresh calls this for stale elements; it does not touch the origin map, so callers
		// remove the origin themselves.
		String id = object.getId();
		ElementEntry<IPackageable> removedEntry = resources.remove(id);
		if (removedEntry == null) {
			return;
		}
		// Only the exact element registered under the id is removed; if a newer object now holds
		// the id, its entry is put back, so a stale copy cannot evict it.
		if (removedEntry.getElement().equals(object)) {
			CategoryFolder folder = getFolderForObject(object);
			if (folder != null) {
				folder.removeElement(object);
			}
		} else {
			// We removed an entry that was for another Object,
			// We must add it back...
			resources.put(id, removedEntry);
		}
	}

	/**
	 * A null URI leaves the element with no origin. A malformed URI is logged, not thrown, and the
	 * element stays registered without an origin.
	 */
	private void saveElementOrigin(IPackageable element, String originUri) {
		removeElementOrigin(element);
		if (originUri != null) {
			try {
				URI elementUri = new URI(originUri);
				synchronized (originToElement) {
					this.originToElement.put(elementUri, element);
				}
			} catch (URISyntaxException e) {
				log.error(
						"Failed to construct element origin as URI: "
								+ originUri, e);
			}
		}
	}

	private void removeElementOrigin(IPackageable element) {
		synchronized (originToElement) {
			// Linear scan over all origins; stops after the first equal value, which is enough
			// because each element holds at most one origin.
			for (Iterator<IPackageable> it = this.originToElement.values()
					.iterator(); it.hasNext();) {
				IPackageable elementRec = it.next();
				if (elementRec.equals(element)) {
					it.remove();
					break;
				}
			}
		}
	}

	private void saveElementOrigin(IPackageable element, Properties metadata) {
		// The origin travels in the metadata under "transient.elementOrigin"; without metadata the
		// element gets no origin.
		String originUri = metadata != null ? metadata
				.getProperty("transient.elementOrigin")
				: null;
		saveElementOrigin(element, originUri);
	}

	/**
	 * Creates the root and any missing folders along the path. Null metadata becomes an empty
	 * Properties, so updateMetadata and saveElementOrigin always get an object.
	 */
	public CategoryFolder registerVirtualFolder(String rootName,
			String categoryPath, Properties metadata) {
		if (metadata == null) {
			metadata = new Properties();
		}

		CategoryFolder folder = getLeafFolder(getRootVirtualFolder(rootName,
				true), categoryPath, true);
		folder.updateMetadata(metadata);
		saveElementOrigin(folder, metadata);
		// During a refresh this unmarks the folder's ancestors as removed, so re-registering a
		// deep folder keeps its parents in the tree.
		categoryRegistered(folder);
		return folder;
	}

	public CategoryFolder getDefaultRootVirtualFolder() {
		return getRootVirtualFolder("", true);
	}

	public CategoryFolder getAggregatedRootVirtualFolder() {
		// Builds a new aggregate over the current roots on each call; findFQN relies on it to
		// search every root at once.
		return new AggregatedCategoryFolder(this, getRootVirtualFolders());
	}

	public CategoryFolder getRootVirtualFolder(String rootName) {
		return getRootVirtualFolder(rootName, false);
	}

	public CategoryFolder getRootVirtualFolder(String rootName, boolean create) {

		// Null and "" name the same default root.
		if (rootName == null) {
			rootName = "";
		}

		RootCategoryFolder rootCategory;

		synchronized (roots) {
			rootCategory = roots.get(rootName);
			// A missing root is created and reported to the active delta as an added category.
			if (rootCategory == null) {
				rootCategory = new RootCategoryFolder(this, rootName);
				roots.put(rootName, rootCategory);
				newCategoryCreated(rootCategory);
			}
		}
		return rootCategory;
	}

	protected void removeRootVirtualFolder(RootCategoryFolder folder) {
		synchronized (roots) {
			RootCategoryFolder removedFolder = roots.remove(folder.getName());
			// Another folder stored under the same name is put back, so only the given folder is
			// removed.
			if (!removedFolder.equals(folder)) {
				// We removed the wrong folder
				roots.put(removedFolder.getName(), removedFolder);
			}
		}
	}

	public Collection<RootCategoryFolder> getRootVirtualFolders() {
		// Returns the map's live value view, not a copy, and iteration over it is not done under
		// the roots lock.
		return roots.values();
	}

	public CategoryFolder getVirtualFolder(String path) {
		return getVirtualFolder("", path);
	}

	/**
	 * Lookup without creation: null when any path segment is missing.
	 */
	public CategoryFolder getVirtualFolder(String rootName, String path) {
		CategoryFolder root = getRootVirtualFolder(rootName);
		return root != null ? getLeafFolder(root, path, false) : null;
	}

	public IPackageable findFQN(String path) {

		// The search spans all roots; the parent is asked only when this loader finds nothing.
		IPackageable result = getObjectForFQN(getAggregatedRootVirtualFolder(),
				path);

		// Search on the parent
		if (result == null && parent != null)
			return parent.findFQN(path);
		else
			return result;
	}

	/**
	 * Resolves a path one segment at a time. First, any element in the folder whose name equals
	 * the whole remaining path (ignoring case) wins. Otherwise the first segment before '/' is
	 * tried as a subfolder, and failing that the part before the first '.'. Example: "com.acme.wf"
	 * has no '/', so folder "com.acme.wf" is tried first, then folder "com" with rest "acme.wf",
	 * which recurses.
	 */
	private IPackageable getObjectForFQN(CategoryFolder from, String path) {
		// A null or empty path, including "/", resolves to the folder's root.
		if (path == null)
			return from.getRoot();

		if (path.startsWith("/"))
			path = path.substring(1);

		if ("".equals(path))
			return from.getRoot();

		CategoryFolder found = null;

		for (IPackageable element : from.getElements()) {
			// An element of an unsupported type makes computeNameForElement throw, which aborts
			// the whole lookup.
			String elementName = computeNameForElement(element);
			if (path.equalsIgnoreCase(elementName)) {
				return element;
			}
		}

		int index = path.indexOf('/');

		String name;
		String rest;

		if (index == -1) {
			name = path;
			rest = null;
		} else {
			name = path.substring(0, index);
			rest = path.substring(index + 1);
		}
		// Only the segment is trimmed; the rest keeps its spaces until its own turn.
		name = name.trim();

		found = from.findFolder(name);

		// for new categories retrieval
		if (found == null) {
			int index1 = path.indexOf('.');
			if (index1 == -1) {
				name = path;
				rest = null;
			} else {
				name = path.substring(0, index1);
				rest = path.substring(index1 + 1);
			}
			name = name.trim();

			found = from.findFolder(name);
		}

		if (found == null) {
			return null;
		}

		if (rest == null)
			return found;
		else
			return getObjectForFQN(found, rest);
	}

	/**
	 * The instanceof checks run in order, so an object of more than one listed type gets the name
	 * from the first match; any other type throws IllegalArgumentException.
	 */
	public static String computeNameForElement(IPackageable element) {
		String name;
		if (element instanceof Workflow) {
			name = ((Workflow) element).getName();
		} else if (element instanceof ScriptModule) {
			name = ((ScriptModule) element).getName();
		} else if (element instanceof ResourceElement) {
			name = ((ResourceElement) element).getName();
		} else if (element instanceof ConfigurationElement) {
			name = ((ConfigurationElement) element).getName();
		} else if (element instanceof ch.dunes.model.pkg.Package) {
			name = ((ch.dunes.model.pkg.Package) element).getName();
		} else if (element instanceof PolicyTemplate) {
			name = ((PolicyTemplate) element).getName();
		} else if (element instanceof CategoryFolder) {
			name = ((CategoryFolder) element).getName();
		} else {
			throw new IllegalArgumentException("Unsupported object : " + element);
		}
		return name;
	}

	public static String computeTypeForElement(IPackageable element) {
		String type;
		if (element instanceof Workflow) {
			type = "Workflow";
		} else if (element instanceof ScriptModule) {
			type = "Action";
		} else if (element instanceof ResourceElement) {
			// Resources are labelled by their MIME type rather than a fixed word.
			type = ((ResourceElement) element).getMimeType();
		} else if (element instanceof ConfigurationElement) {
			type = "Configuration";
		} else if (element instanceof ch.dunes.model.pkg.Package) {
			type = "Package";
		} else if (element instanceof PolicyTemplate) {
			type = "TriggerRules";
		} else if (element instanceof CategoryFolder) {
			type = "Folder";
		} else {
			throw new IllegalArgumentException("Unsupported object : " + element);
		}
		return type;
	}

	/**
	 * Same path splitting as getObjectForFQN, but without matching elements. The '.' fallback is
	 * used only for lookups: in create mode "a.b/c" creates folder "a.b" and then "c".
	 */
	private CategoryFolder getLeafFolder(CategoryFolder from, String path,
			boolean create) {
		if (path == null)
			return from.getRoot();

		if (path.startsWith("/"))
			path = path.substring(1);

		if ("".equals(path))
			return from.getRoot();

		CategoryFolder found = null;

		int index = path.indexOf('/');

		String name;
		String rest;

		if (index == -1) {
			name = path;
			rest = null;
		} else {
			name = path.substring(0, index);
			rest = path.substring(index + 1);
		}
		name = name.trim();

		found = from.findFolder(name);

		// for new categories retrieval
		if (found == null && !create) {
			int index1 = path.indexOf('.');
			if (index1 == -1) {
				name = path;
				rest = null;
			} else {
				name = path.substring(0, index1);
				rest = path.substring(index1 + 1);
			}
			name = name.trim();

			found = from.findFolder(name);

		}

		if (found == null) {
			if (!create)
				return null;
			// New folders are built under from and reported to the active delta as added.
			found = new CategoryFolder(from, name);
			newCategoryCreated(found);
		}

		if (rest == null)
			return found;
		else
			return getLeafFolder(found, rest, create);
	}

	public void loadPackages() throws IOException {

		load();
	}

	/**
	 * Runs under loadingLock, so it never overlaps a refresh. The id table, problems, legacy ids
	 * and packages are reset; roots, folders and origins are not reset here.
	 */
	protected void load() throws IOException {
		synchronized (loadingLock) {
			initResourceMap(true);
			// No delta is passed, since a full load does not report differences.
			problemsCollector.startProblemCollecting(null);
			try {
				foldersByLegacyId.clear();
				packages.clear();

				if (locators != null && locators.length > 0) {

					for (PackageLocator locator : locators) {
						try {
							locator.load(this);
						} catch (RuntimeException e) {
							throw new IOException(
									"Package locator threw unexpected error", e);
						}
					}
				}

				lastLoad = System.currentTimeMillis();
			} finally {
				problemsCollector.stopProblemCollecting();
			}

		}
	}

	/**
	 * Always installs a new table. With clear=false the existing entries are copied so a refresh
	 * starts from the current state; with clear=true they are dropped and all problems purged.
	 */
	private void initResourceMap(boolean clear) {
		Hashtable<String, ElementEntry<IPackageable>> newResources = new Hashtable<String, ElementEntry<IPackageable>>();
		if (!clear) {
			newResources.putAll(resources);
		} else {
			problemsCollector.purgeAll();
		}
		resources = newResources;
	}

	/**
	 * The returned delta stays with the caller after endRefreshDeltaCapturing detaches it from the
	 * loader. Steps run in order: mark the affected elements removed, let every locator
	 * re-register, then purge what is still marked.
	 */
	public RefreshDelta refreshElementAt(URI originUri) throws IOException {
		RefreshDelta result;

		synchronized (loadingLock) {

			// Done before the try, so a failure here leaves the finally block unrun and the
			// running refresh's delta untouched.
			beginRefreshDeltaCapturing();
			initResourceMap(false);
			problemsCollector.startProblemCollecting(activeDelta);
			result = activeDelta;

			try {
				collectPossiblyAffectedElements(originUri);

				// Start the refresh process

				for (PackageLocator locator : locators) {
					try {
						locator.refresh(this, originUri);
					} catch (RuntimeException e) {
						// Unlike load, a failing locator is only logged and the remaining locators
						// still run.
						log.error(
								"Package locator threw unexpected error while refreshing "
										+ originUri, e);
					}
				}

				// Finally purge the element deleted
				purgeAffectedStaleElements();

			} finally {
				endRefreshDeltaCapturing();
				problemsCollector.stopProblemCollecting();
			}
		}

		return result;

	}

	/**
	 * Begin capture of the differences to return a {@link RefreshDelta}
	 * instance. Elements added after will be considered as added elements,
	 * others will be consider as unmodified
	 */
	private void beginRefreshDeltaCapturing() {
		// Only reached by a reentrant call on the same thread, for example from a locator, since
		// the synchronized lock is reentrant.
		if (activeDelta != null) {
			throw new IllegalStateException("Cannot execute refresh twice");
		}
		activeDelta = new RefreshDelta(this);
	}

	private void collectPossiblyAffectedElements(URI objectURI) {
		// Identify the element
		IPackageable element = getElementFromOrigin(objectURI);

		// An unknown origin marks nothing, so the refresh can only add or update elements.
		if (element == null) {
			return; // Nothing to delete
		}

		if (element instanceof CategoryFolder) {
			// All child element will be affected
			collectAffectedCategoryElements((CategoryFolder) element);
		}
		problemsCollector.purgeModel(element);
		activeDelta.remove(element);

	}

	/**
	 * Depth first: each subfolder's contents are marked before the subfolder itself.
	 */
	private void collectAffectedCategoryElements(CategoryFolder folder) {
		for (IPackageable element : folder.getElements()) {
			activeDelta.remove(element);
			problemsCollector.purgeModel(element);
		}
		for (CategoryFolder subFolder : folder.getChildren()) {
			collectAffectedCategoryElements(subFolder);
			problemsCollector.purgeModel(subFolder);
			activeDelta.remove(subFolder);
		}
	}

	private void newObjectRegistered(IPackageable newElement,
			IPackageable replacedElement) {
		if (activeDelta != null) {
			// Outside a refresh there is no delta and registration is not recorded.
			activeDelta.update(replacedElement, newElement);
		}
	}

	private void newCategoryCreated(CategoryFolder folder) {
		if (activeDelta != null) {
			activeDelta.add(folder);
		}
	}

	/**
	 * Walks up to the top folder, whose parent is null, unmarking each ancestor as removed.
	 */
	private void retainCategoryHierarchy(CategoryFolder folder) {
		if (activeDelta != null) {
			activeDelta.unremove(folder);
			if (folder.getParent() != null)
				retainCategoryHierarchy(folder.getParent());
		}
	}

	private void categoryRegistered(CategoryFolder folder) {
		if (activeDelta != null) {
			// The folder is passed as both old and new element, recording it as kept.
			activeDelta.update(folder, folder);
		}
		if (folder.getParent() != null)
			retainCategoryHierarchy(folder.getParent());
	}

	/**
	 * For all orphaned elements, delete the element from the tree
	 */
	private void purgeAffectedStaleElements() {

		// Objects are purged before folders, because unregisterUrlObject finds an object's folder
		// by searching down from the roots, which fails once the folder is detached.
		Collection<ElementDelta> removedDeltas = activeDelta
				.getRemovedElements();
		purgeAffectedStaleUrlObjects(removedDeltas);
		this.purgeAffectedStaleCategories(removedDeltas);
	}

	private void purgeAffectedStaleCategories(
			Collection<ElementDelta> removedDeltas) {
		for (ElementDelta elementDelta : removedDeltas) {
			Object element = elementDelta.getElement();
			if (element instanceof CategoryFolder) {
				((CategoryFolder) element).detach();
				removeElementOrigin((IPackageable) element);
			}
		}
	}

	private void purgeAffectedStaleUrlObjects(
			Collection<ElementDelta> removedDeltas) {
		for (ElementDelta elementDelta : removedDeltas) {
			Object element = elementDelta.getElement();
			// Folders are purged later in purgeAffectedStaleCategories, and anything else that is
			// not packageable cannot be in the tables.
			if (element instanceof CategoryFolder)
				continue;
			if (!(element instanceof IPackageable))
				continue;
			unregisterUrlObject((IPackageable) element);
			removeElementOrigin((IPackageable) element);

		}
	}

	private void endRefreshDeltaCapturing() {
		activeDelta = null;
	}

	/**
	 * Matches by id, not equality, and returns the first folder found in a depth-first search of
	 * each root.
	 */
	public CategoryFolder getFolderForObject(IPackageable packageable) {
		// Search at the root of all categories
		Collection<RootCategoryFolder> roots = getRootVirtualFolders();

		for (RootCategoryFolder root : roots) {
			CategoryFolder objectCategory = findFolderForObject(root,
					packageable);
			if (objectCategory != null) {
				return objectCategory;
			}
		}
		return null;
	}

	private CategoryFolder findFolderForObject(CategoryFolder base,
			IPackageable packageable) {
		// Look in th base elements
		Set<IPackageable> elements = base.getElements();
		for (IPackageable element : elements) {
			// Registered elements always have a non-null id, because registerUrlObject rejects
			// null ids.
			if (element.getId().equals(packageable.getId())) {
				return base;
			}
		}

		// Look in sub folders
		for (CategoryFolder subFolder : base.getChildren()) {
			CategoryFolder found = findFolderForObject(subFolder, packageable);
			if (found != null) {
				return found;
			}
		}

		// Nothing found
		return null;
	}

	public KeyStoreManager getKeyStoreManager() {
		return this.keyStoreManager;
	}

	protected PackageLocator[] getLocators() {
		return this.locators;
	}

	public URL[] getLocations() {
		// Same order as the locators, and thus as the URLs they were built from.
		URL[] urls = new URL[locators.length];
		for (int i = 0; i < locators.length; i++) {
			urls[i] = locators[i].getLocation();
		}
		return urls;
	}

	public CategoryFolder findCategoryFolderForId(String categoryID) {
		WeakReference<CategoryFolder> ref = foldersByLegacyId.get(categoryID);
		CategoryFolder result = null;

		if (ref != null) {
			CategoryFolder folder = ref.get();
			// Example: a folder registered under "42" and later collected gives a null referent,
			// so "42" is removed and the parent is searched instead.
			if (folder == null) {
				// Object has been Garbage Collected, drop the stale entry
				foldersByLegacyId.remove(categoryID);
				result = null;
			} else {
				result = folder;
			}
		}

		// If not found, search on the parent
		if (result == null && parent != null) {
			result = parent.findCategoryFolderForId(categoryID);
		}

		return result;
	}

	public void registerLegacyCategoryFolder(String oldCategoryId,
			CategoryFolder folder) {
		// Registering the same legacy id again replaces the earlier folder.
		foldersByLegacyId
				.put(oldCategoryId, new WeakReference<CategoryFolder>(folder));
	}

	public Collection<IPackageable> getAllElements() {
		// A snapshot list, so later registrations do not change it; not taken under loadingLock.
		final List<IPackageable> allElements = new ArrayList<IPackageable>(
				resources.values().size());
		for (ElementEntry<IPackageable> entry : resources.values()) {
			allElements.add(entry.getElement());
		}
		return allElements;
	}

	public Iterator<IPackageable> getElementsIterator() {
		// The lock is held only while the iterator is created. A later load or refresh installs a
		// new table, so the iterator keeps walking the old one; registerUrlObject outside a load
		// or refresh changes the same table, and the Hashtable iterator can then fail fast.
		synchronized (loadingLock) {
			return new ElementIterator<IPackageable>(resources.values()
					.iterator());
		}
	}

	public Properties getMetadata(Object element) {
		// Folders keep their own metadata. Other elements are looked up by id in this loader only,
		// never the parent, and null comes back when the id is unknown.
		if (element instanceof CategoryFolder) {
			return ((CategoryFolder) element).getMetadata();
		} else if (element instanceof IPackageable) {
			String id = ((IPackageable) element).getId();
			// Get directly from this loader
			ElementEntry<IPackageable> entry = resources.get(id);
			if (entry != null) {
				return entry.getMetadata();
			}
		}
		return null;
	}

	public IPackageable getElementFromOrigin(URI origin) {
		synchronized (originToElement) {
			IPackageable element = originToElement.get(origin);
			// Example: "file:/pkg/dir/" with no entry is retried as "file:/pkg/dir", and the other
			// way round.
			if (element == null) {
				// Try inverse of trailing slash
				String originStringForm = origin.toString();
				String alternativeOriginStringForm = switchUriTrailingSlash(originStringForm);
				try {
					URI alternativeOrigin = new URI(
							alternativeOriginStringForm);
					element = originToElement.get(alternativeOrigin);
				} catch (URISyntaxException e) {
					log.error("Failed to construct URI without trailing slash: "
							+ originStringForm, e);
				}
			}
			return element;
		}
	}

	private String switchUriTrailingSlash(String uri) {
		// Toggles exactly one trailing '/': "a/" becomes "a" and "a" becomes "a/".
		if (uri.endsWith("/")) {
			return uri.substring(0, uri.length() - 1);
		} else {
			return uri.concat("/");
		}
	}

	/**
	 * @return Iterator of problems encountered while loading/refreshing
	 */
	public Iterator<Status> getProblemsIterator() {
		return this.problemsCollector.iterator();
	}

	/**
	 * @param element
	 * @return Iterator of problems associated to given element
	 */
	public Iterator<Status> getProblemsIteratorFor(IPackageable element) {
		return this.problemsCollector.iteratorFor(element);
	}

	/**
	 * Pairs a registered element with the metadata it was registered with.
	 */
	private class ElementEntry<T> {

		private final T element;
		private final Properties metadata;

		public ElementEntry(T element, Properties metadata) {
			this.element = element;
			this.metadata = metadata;
		}

		public Properties getMetadata() {

			// A fresh copy each time, so callers cannot change the stored metadata; null metadata
			// yields an empty set.
			Properties result = new Properties();
			if (metadata != null) {
				result.putAll(metadata);
			}
			return result;
		}

		public T getElement() {
			return element;
		}
	}

	/**
	 * Read-only view that unwraps entries; remove is refused so the table is only changed through
	 * the register methods.
	 */
	private class ElementIterator<T> implements Iterator<T> {

		private final Iterator<ElementEntry<T>> delegate;

		public ElementIterator(Iterator<ElementEntry<T>> delegate) {
			this.delegate = delegate;
		}

		@Override
		public boolean hasNext() {
			return delegate.hasNext();
		}

		@Override
		public T next() {
			return delegate.next().getElement();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	public ModuleLoader getParent() {
		return this.parent;
	}

	/**
	 * Packages kept apart from the id table; filled by registerPackage and cleared at the start of
	 * each load.
	 */
	private final List<ElementEntry<ch.dunes.model.pkg.Package>> packages = new ArrayList<ElementEntry<ch.dunes.model.pkg.Package>>();

	public void registerPackage(ch.dunes.model.pkg.Package pkg,
			Properties metadata) {
		packages.add(new ElementEntry<ch.dunes.model.pkg.Package>(pkg, metadata));
	}

	public ch.dunes.model.pkg.Package getUniqueVCOPackage() {
		// The first package registered since the last load, or null when none was registered.
		if (packages.size() > 0)
			return packages.get(0).getElement();
		return null;
	}

}
