/*
 * Holds a package's metadata (name, owner, description, allowed operations) plus transient state
 * loaded on demand: the PackageContent with its XML, the package elements parsed from that XML,
 * the used plugins, and repository details. The element and plugin accessors call
 * checkContentLoaded, which goes through getPackageContent to loadContent. That method fetches the
 * content from the factory, parses its XML into this object with XmlPackageContentReader, then
 * asks each element to load its object. The typed getters filter those elements by the class of
 * their loaded object, saveContent writes the model back through XmlPackageContentWriter, and
 * invalidate clears the transient state so the next access reloads it.
 */
package ch.dunes.model.pkg;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IPackageable;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectContentHolder;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.IDHolder;
import ch.dunes.util.StringUtil;
import ch.dunes.util.URI;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Main class for a Package
 */

public class Package extends DunesObject implements IDunesObjectContentHolder, IPackageable {
    private static final long serialVersionUID = 3L;

    public String name = null;
    public String owner = null;
    public String description = null;
    /**
     * Stored as given, with no length limit, unlike name and description.
     */
    public String allowedOperations;

    /**
     * This one is lazy loaded
     */
    protected transient PackageContent packageContent;

    /**
     * Transient, so it is not serialized; when nothing has filled it, getPackageElements replaces
     * null with an empty Vector.
     */
    private transient Collection<PackageElement> packageElements;

    /**
     * Same lifecycle as packageElements: transient, and replaced by an empty Vector on first
     * access by getUsedPlugin.
     */
    private transient Collection<PackagePluginUsage> usedPlugins;

    ///////////////////////// for repository manager ///////////////////////////

    /**
     * Url of repository used to store package.
     */
    private transient String repositoryUrl;

    /**
     * last revision commited from repository.
     */
    private transient long repositoryRevision;

    /**
     * comment for last update
     */
    private transient String repositoryStatus;

    ////////////////////////////////////////////////////////////////////////////

    public Package(String id) {
        super(id);

    }

    public Package(IObjectFactory factory, String id) {
        super(factory, id);
    }

    @Override
    public String getName() {
        return this.name;
    }

    public void setName(String aName) {
        // Cut to at most 100 characters by StringUtil.truncate; the description below is cut to
        // 1024.
        this.name = StringUtil.truncate(aName, 100);
    }

    public String getOwner() {
        return this.owner;
    }

    public void setOwner(String aOwner) {
        this.owner = aOwner;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String aDescription) {
        this.description = StringUtil.truncate(aDescription, 1024);
    }

    @Override
    public String getDunesObjectName() {
        return "Package";
    }

    @Override
    public void invalidate() {
        this.packageContent = null;
        this.packageElements = null;
        this.usedPlugins = null;
        this.repositoryUrl = null;
        this.repositoryStatus = null;
        // After invalidate the revision reads -1; before any set or invalidate the long field
        // defaults to 0.
        this.repositoryRevision = -1;
    }

    /**
     * Parses only when content exists and carries XML; the reader writes the parsed model into
     * this package.
     */
    private void loadPackageModel() {
        if (this.packageContent != null) {
            String xmlContent = packageContent.getXmlContent();
            if (xmlContent != null) {
                XmlPackageContentReader reader = new XmlPackageContentReader();
                reader.loadPackageFromDBContent(this, xmlContent);
            }
        }
    }

    public PackageContent getPackageContent() {
        // May still return null afterwards, because loadContent swallows factory errors and the
        // factory may itself return null.
        if (this.packageContent == null) {
            // try to load the packagecontent
            loadContent(getFactory());
        }
        return this.packageContent;
    }

    /**
     * Creates content with null XML, so loadPackageModel will not parse anything, and loadContent
     * will no longer fetch from the factory because packageContent is now non-null.
     */
    public void initPackageContent() {
        this.packageContent = new PackageContent(getFactory(), this.getId());
        packageContent.setXmlContent((String)null);
    }

    public boolean isContentLoaded() {
        return this.packageContent != null;
    }

    protected void checkContentLoaded() {
        // When loading failed and left packageContent null, each later call tries the factory
        // again.
        if (this.packageContent == null) {
            getPackageContent();
        }
    }

    public Collection<PackageElement> getPackageElements() {
        // loadContent assigns packageContent before it iterates the elements through this method,
        // so this check finds content present and does not recurse.
        checkContentLoaded();
        if (this.packageElements == null) {
            this.packageElements = new Vector<PackageElement>();
        }
        return this.packageElements;
    }

    public void setPackageElements(Collection<PackageElement> aPackageElements) {
        // The elements are copied into a new Vector and each gets this package as its owner; the
        // caller's collection is not kept.
        this.packageElements = new Vector<PackageElement>();
        Iterator<PackageElement> iter = aPackageElements.iterator();
        while (iter.hasNext()) {
            PackageElement element = iter.next();
            element.setPackage(this);
            packageElements.add(element);
        }
    }

    public void addPackageElement(PackageElement aPackageElement) {
        // The owner is set before the duplicate check, so an element already present (by equals)
        // is still re-pointed at this package but is not added a second time.
        aPackageElement.setPackage(this);
        if (!getPackageElements().contains(aPackageElement)) {
            getPackageElements().add(aPackageElement);
        }
    }

    public void removePackageElement(PackageElement aPackageElement) {
        // Vector.remove drops only the first equal occurrence.
        if (getPackageElements().contains(aPackageElement)) {
            getPackageElements().remove(aPackageElement);
        }
    }

    @Override
    public void saveContent() throws RemoteException, DunesServerException {
        // save content of package
        this.savePackageContent((IPackageFactory)getFactory());
    }

    public void savePackageContent(IPackageFactory aPackageFactory) {
        // transform model into xml
        XmlPackageContentWriter writer = new XmlPackageContentWriter();
        // The writer serializes this model using the given factory.
        writer.savePackage(this, aPackageFactory);
    }

    public Collection<Workflow> getWorkflows() {
        // Builds a new Vector on each call, so changing the result leaves the package elements
        // untouched; elements whose object is null are skipped because instanceof is false for
        // null.
        Vector<Workflow> result = new Vector<Workflow>();
        Iterator<PackageElement> iter = this.getPackageElements().iterator();
        while (iter.hasNext()) {
            PackageElement element = iter.next();
            if (element.getObject() instanceof Workflow) {
                result.add((Workflow) element.getObject());
            }
        }
        return result;
    }

    public Collection<PolicyTemplate> getPolicyTemplates() {
        Vector<PolicyTemplate> result = new Vector<PolicyTemplate>();
        Iterator<PackageElement> iter = this.getPackageElements().iterator();
        while (iter.hasNext()) {
            PackageElement element = iter.next();
            if (element.getObject() instanceof PolicyTemplate) {
                result.add((PolicyTemplate) element.getObject());
            }
        }
        return result;
    }

    public Collection<ScriptModule> getScriptModules() {
        Vector<ScriptModule> result = new Vector<ScriptModule>();
        Iterator<PackageElement> iter = this.getPackageElements().iterator();
        while (iter.hasNext()) {
            PackageElement element = iter.next();
            if (element.getObject() instanceof ScriptModule) {
                result.add((ScriptModule) element.getObject());
            }
        }
        return result;
    }

    public PackageElement getPackageElementWithObject(IDHolder aUmlObject) {
        Iterator<PackageElement> iter = this.getPackageElements().iterator();
        while (iter.hasNext()) {
            PackageElement element = iter.next();
            // Script modules are matched by the name and category values in the element URI's
            // query rather than by id. For example, a module named x in category c matches an
            // element whose query holds name=x and category=c. A module with a null category never
            // matches here.
            if (aUmlObject instanceof ScriptModule) {
                URI elementURI = element.getUri();
                String uriActionName = elementURI.getQuery().get("name");
                String uriActionCategoryName = elementURI.getQuery().get("category");
                if (uriActionName != null && uriActionName.equals(((ScriptModule) aUmlObject).getName())
                        && uriActionCategoryName != null
                        && ((ScriptModule) aUmlObject).getScriptModuleCategory() != null
                        && uriActionCategoryName.equals(((ScriptModule) aUmlObject).getScriptModuleCategoryName())) {
                    return element;
                }
            } else if (element.getUri().getId().equals(aUmlObject.getId())) {
                return element;
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see ch.dunes.model.dunes.IDunesObjectContentHolder#getDunesObjectContent()
     */
    @Override
    public IDunesObjectContent getDunesObjectContent() {
        // Going through getPackageContent means this call can trigger the lazy load.
        return getPackageContent();
    }

    /* (non-Javadoc)
     * @see ch.dunes.model.dunes.IDunesObjectContentHolder#loadContent(ch.dunes.model.IObjectFactory)
     */
    @Override
    public void loadContent(IObjectFactory aFactory) {
        if (this.packageContent == null) {
            try {
                // The content is assigned first. If the factory throws, packageContent stays null
                // and the next access retries. If an element's loadObject throws one of the caught
                // exceptions, the content stays set and no retry happens.
                this.packageContent = ((IPackageFactory) aFactory).getPackageContent(this);
                if (packageContent != null) {
                    loadPackageModel();
                    // load Object of Package Elements
                    Iterator<PackageElement> iter = getPackageElements().iterator();
                    while (iter.hasNext()) {
                        PackageElement element = iter.next();
                        // Loads each element's object, which the typed getters such as
                        // getWorkflows depend on.
                        element.loadObject(aFactory);
                    }
                }
            } catch (RemoteException e) {
                IgnoredException.ignore(e);
            } catch (DunesServerException e) {
                IgnoredException.ignore(e);
            }
        }
    }

    /* (non-Javadoc)
     * @see ch.dunes.model.dunes.IDunesObjectContentHolder#setDunesObjectContent(ch.dunes.model.dunes.IDunesObjectContent)
     */
    @Override
    public void setDunesObjectContent(IDunesObjectContent aDunesObjectContent) {
        // Only replaces the content object; a value that is not a PackageContent fails the cast.
        // No XML is parsed, so the existing elements stay as they are.
        this.packageContent = (PackageContent) aDunesObjectContent;
    }

    /**
     * @return Returns the usedPlugin.
     */
    public Collection<PackagePluginUsage> getUsedPlugin() {
        checkContentLoaded();
        if (usedPlugins == null) {
            // An empty Vector is kept so that additions through addUsedPlugin persist.
            usedPlugins = new Vector<PackagePluginUsage>();
        }
        return this.usedPlugins;
    }

    /**
     * @param aUsedPlugins
     *            The usedPlugin to set.
     */
    public void setUsedPlugin(Collection<PackagePluginUsage> aUsedPlugins) {
        // Keeps the caller's collection itself rather than copying it, unlike setPackageElements,
        // so later changes by either side are shared; null is replaced by an empty Vector on the
        // next get.
        this.usedPlugins = aUsedPlugins;
    }

    /**
     * @param aUsedPlugin
     *            The usedPlugin to add.
     */
    public void addUsedPlugin(PackagePluginUsage aUsedPlugin) {
        // Adds only when no equal plugin usage is already present.
        if (!getUsedPlugin().contains(aUsedPlugin)) {
            getUsedPlugin().add(aUsedPlugin);
        }
    }

    public void removeUsedPlugin(PackagePluginUsage aUsedPlugin) {
        if (getUsedPlugin().contains(aUsedPlugin)) {
            getUsedPlugin().remove(aUsedPlugin);
        }
    }

    public String getAllowedOperations() {
        return allowedOperations;
    }

    public void setAllowedOperations(String aAllowedOperations) {
        this.allowedOperations = aAllowedOperations;
    }

    public String getRepositoryUrl() {
        return repositoryUrl;
    }

    public void setRepositoryUrl(String aRepositoryUrl) {
        this.repositoryUrl = aRepositoryUrl;
    }

    public long getRepositoryRevision() {
        // Reads 0 until set, and -1 after invalidate.
        return repositoryRevision;
    }

    public void setRepositoryRevision(long aRepositoryRevision) {
        this.repositoryRevision = aRepositoryRevision;
    }

    public String getRepositoryStatus() {
        return repositoryStatus;
    }

    public void setRepositoryStatus(String aRepositoryStatus) {
        this.repositoryStatus = aRepositoryStatus;
    }

    /*
     * (non-Javadoc)
     * @see ch.dunes.model.IPackageable#getVersion()
     */
    @Override
    public String getVersion() {
        // specific package doesn't need a version (not used)
        return null;
    }

    /*
     * (non-Javadoc)
     * @see ch.dunes.model.IPackageable#setVersion()
     */
    @Override
    public void setVersion(String aVersion) {
        // specific package doesn't need a version (not used)
    }

    /*
     * (non-Javadoc)
     * @see ch.dunes.model.IPackageable#getPackageableId()
     * We don't use the model id for package but we return the name of package.
     */
    @Override
    public String getPackageableId() {
        // Returns the name, so this is null when no name has been set.
        return getName();
    }

    /**
     * Return only the elements of type ConfigurationElement
     */
    public Collection<ConfigurationElement> getConfigurationElements() {
        // Same filtering as getWorkflows, keeping the loaded objects that are
        // ConfigurationElements.
        Vector<ConfigurationElement> result = new Vector<ConfigurationElement>();
        Iterator<PackageElement> iter = this.getPackageElements().iterator();
        while (iter.hasNext()) {
            PackageElement element = iter.next();
            if (element.getObject() instanceof ConfigurationElement) {
                result.add((ConfigurationElement) element.getObject());
            }
        }
        return result;
    }

    /**
     * Return only the elements of type ResourceElement
     */
    public Collection<ResourceElement> getResourceElements() {
        // Collects ResourceElement objects in element order into a fresh Vector.
        Vector<ResourceElement> result = new Vector<ResourceElement>();
        Iterator<PackageElement> iter = this.getPackageElements().iterator();
        while (iter.hasNext()) {
            PackageElement element = iter.next();
            if (element.getObject() instanceof ResourceElement) {
                result.add((ResourceElement) element.getObject());
            }
        }
        return result;
    }
}
