/*
 * Imports a parsed package into the server factory and returns the saved package.
 * importPackageImport finds or creates the package by name, adds any certificates the key store
 * lacks, then walks the import rows. For each row marked for import, it resolves the row's
 * category path, creating missing levels from the root down, then imports the object by its
 * concrete type, stores the resulting server object back on the row and applies the row's tags.
 * Every row, imported or not, is then listed in the package if its URI resolves in the factory.
 * Versionable objects get their history from the row, or from the stored history plus the row's
 * version.
 */
package ch.dunes.model.pkg.impexp;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.log.IgnoredException;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectContentHolder;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.model.pkg.CategoryElement;
import ch.dunes.model.pkg.PackageElement;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.tagging.ImportTagsCommand;
import ch.dunes.model.tagging.TagImportMode;
import ch.dunes.model.tagging.TagInstance;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.URI;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static helpers and no instance state; all reads and writes go through the IVSOFactory
 * passed in.
 */
public class PackageImporterHelper
{
    private static final Logger log = LoggerFactory.getLogger(PackageImporterHelper.class);

    /**
     * Requires source.getToImportPackage() to be non-null, since its name selects the target
     * package. An existing package with that name is reused, but its element list is rebuilt from
     * this import rather than merged.
     */
    public static ch.dunes.model.pkg.Package importPackageImport(IVSOFactory factory, PackageImport source, KeyStoreManager ksm)
        throws RemoteException, DunesServerException
    {
        List<PackageImportElement> rows = source.getElements();
        // Matches by name only, so importing a package whose name already exists updates that
        // package rather than adding a second one.
        ch.dunes.model.pkg.Package p = factory.getPackageForName(source.getToImportPackage().getName());
        if (p == null)
        {
            // A new package gets its content initialised before insertion because insertNewPackage
            // takes that content; p then refers to the object the factory returns.
            p = source.getToImportPackage();
            p.initPackageContent();
            p = factory.insertNewPackage(p, p.getPackageContent());
        }
        // Runs for both the reused and the newly inserted package, so the setters below always act
        // on loaded content.
        p.loadContent(factory);
        // An empty plugin list from the source leaves the package's existing plugin setting
        // unchanged.
        if (!source.getUsedPlugins().isEmpty())
        {
            p.setUsedPlugin(source.getUsedPlugins());
        }
        // Starts from an empty element list, so after the loop the package holds exactly the rows
        // whose URI resolved below.
        p.setPackageElements(new Vector<PackageElement>());
        // Certificates are only touched when a key store is supplied and the import asks for them.
        if (ksm != null && source.isImportCertificate())
        {
            // Tracks whether anything was added, so the store is written at most once and not at
            // all when every certificate was already present.
            boolean saveIt = false;
            try
            {
                if (source.getOwnerCertificate() != null)
                {
                    if (!ksm.hasCertificate(source.getOwnerCertificate()))
                    {
                        boolean overrideExisting = false;
                        ksm.importCertificate(source.getOwnerCertificate(), "CERT", overrideExisting);
                        saveIt = true;
                    }
                }
                if (source.getCertificates() != null)
                {
                    for (X509Certificate cert : source.getCertificates())
                    {
                        if (!ksm.hasCertificate(cert))
                        {
                            boolean overrideExisting = false;
                            ksm.importCertificate(cert, "CERT", overrideExisting);
                            saveIt = true;
                        }
                    }
                }
                if (saveIt)
                {
                    ksm.save();
                }
            }
            catch (Exception x)
            {
                // Any certificate or save failure aborts the whole import before any row is
                // processed, though a newly created package has already been inserted above.
                throw new DunesServerException("Unable to import a certificate", x);
            }
        }
        // now import the elements
        for (PackageImportElement element : rows)
        {
            // Rows not marked for import skip the factory import but still reach the membership
            // step below, so they join the package if their object already exists on the server.
            if (element.isImportIt())
            {
                // place it in its category stack
                CategoryElement categoryStack[] = element.getToImportCategories();
                // With no stored path, the object goes under Default and then the package name;
                // for a package named foo the path is Default/foo, both with description
                // "imported".
                if (categoryStack == null)
                {
                    categoryStack = new CategoryElement[2];
                    categoryStack[0] = new CategoryElement("Default", "imported");
                    categoryStack[1] = new CategoryElement(source.getToImportPackage().getName(), "imported");
                }

                try
                {
                    // Category placement must come first because the import call sends the object
                    // with the category id set here.
                    placeObjectInCategoryStack(factory, element, categoryStack);
                    Principal principal = null;
                    importPackageElementInFactory(source, element, factory, principal);
                    // Tags run after the import because they are attached to the URI of the server
                    // object that the import stored on the row.
                    importTagsForObject(source.getConfigurationImportOptions().getTagImportMode(), element, factory);
                }
                catch (RemoteException e)
                {
                    // Failures for one row are swallowed so the remaining rows still import; the
                    // row may still be listed below if its object already exists.
                    IgnoredException.ignore(e);
                }
                catch (DunesServerException e)
                {
                    IgnoredException.ignore(e);
                }
            }

            // and put it also in the package
            try
            {
                boolean valid = true;
                // Membership is decided from the file object, so it applies equally to rows that
                // were and were not imported.
                DunesObject obj = element.getToImportObject();
                // here we need a special treatment for script modules
                if (obj instanceof ScriptModule)
                {
                    // A script module's URI needs its category, looked up by the row's unique
                    // category name; a missing name or an unknown category marks the row invalid,
                    // and it is left out of the package.
                    ScriptModuleCategory cat = null;
                    String catName = element.getUniqueCategoryName();
                    if (catName != null)
                    {
                        cat = factory.getScriptModuleCategoryForName(catName);
                    }
                    if (cat == null)
                    {
                        valid = false;
                    }
                    ((ScriptModule)obj).setScriptModuleCategory(cat);
                }
                if (valid)
                {
                    // The URI is resolved back through the factory, so only objects that really
                    // exist on the server become package elements.
                    URI uri = URIGenerator.toUri(obj);
                    try
                    {
                        if (factoryContainsUri(factory, uri))
                        {
                            // the factory contains this element, we can add it to package
                            PackageElement elm = new PackageElement(uri);
                            p.addPackageElement(elm);
                        }
                    }
                    catch (Exception ex)
                    {
                        // A resolution or add failure only logs a warning, and the loop continues
                        // with the next row.
                        LoggerFactory.getLogger(PackageImporterHelper.class).warn("Unable to add element to package uri='" + uri, ex);
                    }
                }
            }
            catch (UnsupportedEncodingException e)
            {
                // A URI that cannot be encoded leaves that row out of the package without stopping
                // the loop.
                IgnoredException.ignore(e);
            }
        }
        // Package content is saved once, after all rows, so the element list is written in a
        // single call.
        p.savePackageContent(factory);
        return p;
    }

    /**
     * Does nothing when the mode is DoNotImport, when the object's URI cannot be built or when the
     * row has no tags; otherwise it sends all of the row's tags in one factory call using the
     * given mode.
     */
    private static void importTagsForObject(TagImportMode tagImportMode, PackageImportElement element, IVSOFactory factory) 
    	throws RemoteException, DunesServerException {
        // Reads the server object that importPackageElementInFactory stored on the row, so it must
        // run after that call.
        DunesObject obj = element.getFactoryObject();
        List<TagInstance> toImportTags = element.getToImportTags();
		if (tagImportMode == TagImportMode.DoNotImport) {
			return;
		}
        URI uri = null;
        try
        {
            uri = getImportedObjectUri(obj, factory);
        }
        catch (UnsupportedEncodingException e) {
        	// An encoding failure is logged, not rethrown; uri stays null, so the tag import is
        	// skipped for this object.
        	String msg = String.format("Tag import failed for object with id : %s  of type %s", obj.getId(), obj.getDunesObjectName());
        	log.error(msg, e);
        }
        if (uri != null && toImportTags != null) {
        	ImportTagsCommand cmd = new ImportTagsCommand();
        	cmd.setImportMode(tagImportMode);
        	for (TagInstance t : toImportTags) {
        		// Each tag is added under the same URI with its name, value and global flag taken
        		// from the tag definition.
        		cmd.addTag(uri, t.getTag().getName(), t.getValue(), t.getTag().isGlobal());
        	}
     	
        	factory.importTags(cmd);
        }

		
	}

	/**
	 * Script module URIs also carry the category name, which is read from the factory; every other
	 * type uses the generic URI of the object.
	 */
	private static URI getImportedObjectUri(DunesObject fObject, IVSOFactory factory)
        throws UnsupportedEncodingException, RemoteException, DunesServerException
    {
        if (fObject instanceof ScriptModule)
        {
            ScriptModule sm = (ScriptModule)fObject;
            ScriptModuleCategory smc = factory.getScriptModuleCategory(sm);
            return URIGenerator.createUriForScriptModule(fObject.getId(), sm.getName(), smc.getName());
        }
        return URIGenerator.toUri(fObject);
    }

    /**
     * True when the URI resolves to an object in server context; exceptions propagate to the
     * caller, which logs them.
     */
    private static boolean factoryContainsUri(IVSOFactory factory, URI uri) throws RemoteException, DunesServerException
    {
        Object obj = URIGenerator.fromUri(uri, factory, ConvertorContext.SERVER_CONTEXT);
        return obj != null;
    }

    /**
     * Dispatches on the concrete type. Each branch passes the object, its content, its version
     * history and the row's signature to the matching factory import, loads the returned object's
     * content and stores it on the row. Unknown types are only logged at debug level and leave the
     * row's factory object unset.
     */
    private static void importPackageElementInFactory(PackageImport source, PackageImportElement element, IVSOFactory factory,
        Principal principal) throws RemoteException, DunesServerException
    {
        DunesObject fileObject = element.getToImportObject();
        DunesObject databaseObject = null;

        log.trace("Importing : " + fileObject);

        if (fileObject instanceof IDunesObjectContentHolder)
        {
            // Attaches the row's content to the file object before the version history and import
            // steps run.
            IDunesObjectContent content = element.getToImportContent();
            ((IDunesObjectContentHolder)fileObject).setDunesObjectContent(content);
        }

        // prepare the version history.
        if (fileObject instanceof IVersionable)
        {
            // History must be set before the import, because each branch passes
            // getVersionHistory() to the factory.
            prepareElementVersionHistory(element, factory, fileObject);
        }

        if (fileObject instanceof PolicyTemplate)
        {
            PolicyTemplate pt = (PolicyTemplate)fileObject;
            if (principal != null)
            {
                pt.getPolicyContent().setObfuscationOwner(principal.getName());
            }
            databaseObject = factory
                    .importPolicyTemplate(pt, pt.getPolicyContent(), pt.getVersionHistory(), element.getToImportSignature());
            ((IDunesObjectContentHolder)databaseObject).loadContent(factory);
            element.setFactoryObject(databaseObject);
        }
        else if (fileObject instanceof Workflow)
        {
            Workflow wf = (Workflow)fileObject;
            // A workflow with no object name gets a fixed generic name before it is imported.
            if (wf.getObjectName() == null)
            {
                wf.setObjectName("Workflow:name=generic");
            }
            if (principal != null)
            {
                wf.getWorkflowContent().setObfuscationOwner(principal.getName());
            }
            databaseObject = factory.importWorkflow(wf, wf.getWorkflowContent(), wf.getVersionHistory(), element.getToImportSignature());
            ((IDunesObjectContentHolder)databaseObject).loadContent(factory);
            element.setFactoryObject(databaseObject);
        }
        else if (fileObject instanceof ScriptModule)
        {
            ScriptModule sm = (ScriptModule)fileObject;

            // Looks the category up again by the row's unique category name, so a missing name or
            // an unknown category leaves it null here.
            sm.setScriptModuleCategory(factory.getScriptModuleCategoryForName(element.getUniqueCategoryName()));

            if (principal != null)
            {
                sm.getScriptModuleContent().setObfuscationOwner(principal.getName());
            }
            databaseObject = factory.importScriptModule(sm, sm.getScriptModuleContent(), sm.getVersionHistory(),
                element.getToImportSignature());
            ((IDunesObjectContentHolder)databaseObject).loadContent(factory);
            element.setFactoryObject(databaseObject);
        }
        else if (fileObject instanceof ResourceElement)
        {
            ResourceElement re = (ResourceElement)fileObject;

            databaseObject = factory.importResourceElement(re, re.getResourceElementContent(), re.getVersionHistory(),
                element.getToImportSignature());
            ((IDunesObjectContentHolder)databaseObject).loadContent(factory);
            element.setFactoryObject(databaseObject);
        }
        else if (fileObject instanceof ConfigurationElement)
        {
            ConfigurationElement ce = (ConfigurationElement)fileObject;

            // Configuration elements are the only type that also receives the package's
            // configuration import options.
            databaseObject = factory.importConfigurationElement(ce, ce.getConfigurationElementContent(), ce.getVersionHistory(),
                element.getToImportSignature(), source.getConfigurationImportOptions());
            ((IDunesObjectContentHolder)databaseObject).loadContent(factory);
            element.setFactoryObject(databaseObject);
        }
        else
        {
            log.debug("Unknown file object : " + fileObject);
        }

    }

    /**
     * A history carried by the row is used as it is. Otherwise the stored history for the same
     * object id is loaded with its content, or an empty one is created, and the row's version is
     * added to it before it is set on the object.
     */
    private static void prepareElementVersionHistory(PackageImportElement element, IVSOFactory factory, DunesObject fileObject)
        throws RemoteException, DunesServerException
    {
        VersionHistory vh = element.getToImportVersionHistory();
        if (vh == null)
        {
            DunesObject dunesObject = element.getToImportObject();
            // Loading the content of an existing history lets the new item be inserted alongside
            // the complete earlier entries rather than a bare header.
            vh = factory.getVersionHistory(dunesObject.getId());
            if (vh != null)
            {
                // Existing
                vh = factory.loadVersionHistoryContent(vh);
            }
            else
            {
                vh = new VersionHistory(null, null);
            }
            // If the current user cannot be read, the name stays empty and the import goes on.
            String username = "";
            try
            {
                username = factory.getVSOUser().getDisplayName();
            }
            catch (Exception e)
            {
                log.warn("Unable to retrieve the current user name", e);
            }
            saveImportedVersionContent(vh, element, username);
        }
        ((IVersionable)fileObject).setVersionHistory(vh);
    }

    /**
     * Adds at most one item, for the object's current version. For example, version 1.2.0 not yet
     * in the history gets a new item carrying the object's version content; 1.2.0 already present
     * is kept as it is; a blank version or 0.0.0 adds nothing.
     */
    private static void saveImportedVersionContent(VersionHistory vh, PackageImportElement element, String username)
    {
        // Now add the item
        IVersionable versionable = (IVersionable)element.getToImportObject();
        String version = versionable.getVersion();
        if (StringUtils.isBlank(version) || version.equals("0.0.0"))
        {
            // don't do anything. The data set hasn't been loaded with a version
            return;
        }

        // if we already have a same version, we will keep the existing one. and won't overwrite it.
        VersionHistoryItem existingVersion = vh.findVersion(version);
        if (existingVersion != null)
        {
            return;
        }
        // The variable is reused to hold the new item, which is recorded with the importing user's
        // name.
        existingVersion = new VersionHistoryItem(version, "Imported from content from package", username);
        existingVersion.setElementContent(versionable.getVersionContent());
        vh.insertVersionHistoryItem(existingVersion);
    }

    /**
     * Resolves the category path into a category id for the object's type and sets that id on the
     * file object; objects of other types are left untouched.
     */
    private static void placeObjectInCategoryStack(IVSOFactory factory, PackageImportElement pie, CategoryElement categoryStack[])
        throws RemoteException, DunesServerException
    {

        String catId;
        CategoryElement realCategoryStack[] = categoryStack;
        DunesObject fileObject = pie.getToImportObject();
        if (fileObject instanceof PolicyTemplate)
        {
            PolicyTemplate pt = (PolicyTemplate)fileObject;
            catId = getOrCreatePolicyTemplateCategoryWithStack(factory, realCategoryStack);
            pt.setPolicyTemplateCategoryId(catId);
        }
        else if (fileObject instanceof Workflow)
        {
            Workflow wf = (Workflow)fileObject;
            catId = getOrCreateWorkflowCategoryWithStack(factory, realCategoryStack);
            wf.setWorkflowCategoryId(catId);
        }
        else if (fileObject instanceof ScriptModule)
        {
            ScriptModule sm = (ScriptModule)fileObject;
            catId = getOrCreateScriptModuleCategoryWithStack(factory, realCategoryStack);
            sm.setScriptModuleCategoryId(catId);
        }
        else if (fileObject instanceof ConfigurationElement)
        {
            ConfigurationElement ce = (ConfigurationElement)fileObject;
            catId = getOrCreateConfigurationElementCategoryWithStack(factory, realCategoryStack);
            ce.setConfigurationElementCategoryId(catId);
        }
        else if (fileObject instanceof ResourceElement)
        {
            ResourceElement ce = (ResourceElement)fileObject;
            catId = getOrCreateResourceElementCategoryWithStack(factory, realCategoryStack);
            ce.setResourceElementCategoryId(catId);
        }
    }

    /**
     * Returns the category path of a supported object type by delegating to PackageFileManager2,
     * and null for any other type.
     */
    public static CategoryElement[] findCategoryStackForObject(DunesObject obj, IVSOFactory factory) throws RemoteException,
        DunesServerException
    {
        if (obj instanceof PolicyTemplate)
        {
            return PackageFileManager2.getCategoriesStack((PolicyTemplate)obj, factory);
        }
        else if (obj instanceof Workflow)
        {
            return PackageFileManager2.getCategoriesStack((Workflow)obj, factory);
        }
        else if (obj instanceof ScriptModule)
        {
            return PackageFileManager2.getCategoriesStack((ScriptModule)obj, factory);
        }
        else if (obj instanceof ConfigurationElement)
        {
            return PackageFileManager2.getCategoriesStack((ConfigurationElement)obj, factory);
        }
        else if (obj instanceof ResourceElement)
        {
            return PackageFileManager2.getCategoriesStack((ResourceElement)obj, factory);
        }
        else
        {
            return null;
        }
    }

    /**
     * Walks the path from the root. At each level it takes the first child whose name matches
     * exactly, or creates one under the current parent, then descends into it. For the path
     * Default/foo, where only Default exists, Default is reused, foo is created under it, and
     * foo's id is returned. A null or empty path becomes a single root category named "ERRONEOUS
     * IMPORT".
     */
    public static String getOrCreateWorkflowCategoryWithStack(IVSOFactory factory, CategoryElement categoryStack[])
        throws RemoteException, DunesServerException
    {

        Collection<WorkflowCategory> categories = factory.getRootWorkflowCategorys();
        WorkflowCategory found = null;
        WorkflowCategory parent = null;
        if (categoryStack == null || categoryStack.length == 0)
        {
            // create an "import" category
            CategoryElement elm = new CategoryElement("ERRONEOUS IMPORT", "Erroneous import from package");
            categoryStack = new CategoryElement[1];
            categoryStack[0] = elm;
        }

        for (int i = 0; i < categoryStack.length; i++)
        {
            found = null;
            String categoryName = categoryStack[i].getName();
            for (WorkflowCategory cat : categories)
            {
                if (cat.getName().equals(categoryName))
                {
                    found = cat;
                    break;
                }
            }
            if (found == null)
            {
                WorkflowCategory newCat = new WorkflowCategory(null, null);
                newCat.setName(categoryStack[i].getName());
                newCat.setDescription(categoryStack[i].getDescription());
                newCat.setParentWorkflowCategory(parent);
                found = factory.insertWorkflowCategory(newCat);
                categories.add(found);
            }
            parent = found;
            // The next level is searched only among the children of the category just found or
            // created.
            categories = factory.getWorkflowCategorys(found);
        }
        // parent is never null here, because the path always has at least one entry after the
        // fallback above.
        return parent.getId();
    }

    /**
     * Same top-down find-or-create walk as for workflow categories, applied to policy template
     * categories, and it returns the id of the deepest level.
     */
    public static String getOrCreatePolicyTemplateCategoryWithStack(IVSOFactory factory, CategoryElement categoryStack[])
        throws RemoteException, DunesServerException
    {

        Collection<PolicyTemplateCategory> categories = factory.getRootPolicyTemplateCategorys();
        PolicyTemplateCategory found = null;
        PolicyTemplateCategory parent = null;
        if (categoryStack == null || categoryStack.length == 0)
        {
            // create an "import" category
            CategoryElement elm = new CategoryElement("ERRONEOUS IMPORT", "Erroneous import from package");
            categoryStack = new CategoryElement[1];
            categoryStack[0] = elm;
        }

        for (int i = 0; i < categoryStack.length; i++)
        {
            found = null;
            String categoryName = categoryStack[i].getName();
            for (PolicyTemplateCategory cat : categories)
            {
                if (cat.getName().equals(categoryName))
                {
                    found = cat;
                    break;
                }
            }
            if (found == null)
            {
                PolicyTemplateCategory newCat = new PolicyTemplateCategory(null, null);
                newCat.setName(categoryStack[i].getName());
                newCat.setDescription(categoryStack[i].getDescription());
                newCat.setParentPolicyTemplateCategory(parent);
                found = factory.insertPolicyTemplateCategory(newCat);
                categories.add(found);
            }
            parent = found;
            categories = factory.getPolicyTemplateCategorys(found);
        }
        return parent.getId();
    }

    /**
     * For script modules the categories are considered unique, no other categories exist in the hierarchy
     */
    public static String getOrCreateScriptModuleCategoryWithStack(IVSOFactory factory, CategoryElement categoryStack[])
        throws RemoteException, DunesServerException
    {

        // Only the first path entry is used: the path [a.b, x] finds or creates the root category
        // a.b and ignores x, and no parent is ever set. The fallback name uses a dot instead of a
        // space.
        Collection<ScriptModuleCategory> categories = factory.getRootScriptModuleCategorys();

        ScriptModuleCategory found = null;

        if (categoryStack == null || categoryStack.length == 0)
        {
            // create an "import" category
            CategoryElement elm = new CategoryElement("ERRONEOUS.IMPORT", "Erroneous import from package");
            categoryStack = new CategoryElement[1];
            categoryStack[0] = elm;
        }

        String uniqueName = categoryStack[0].getName();
        found = null;
        for (ScriptModuleCategory cat : categories)
        {
            if (cat.getName().equals(uniqueName))
            {
                found = cat;
                break;
            }
        }
        if (found == null)
        {
            ScriptModuleCategory newCat = new ScriptModuleCategory(null, null);
            newCat.setName(categoryStack[0].getName());
            newCat.setDescription(categoryStack[0].getDescription());
            found = factory.insertScriptModuleCategory(newCat);
            categories.add(found);
        }
        return found.getId();
    }

    /**
     * Same top-down find-or-create walk as for workflow categories, applied to configuration
     * element categories.
     */
    public static String getOrCreateConfigurationElementCategoryWithStack(IVSOFactory factory, CategoryElement categoryStack[])
        throws RemoteException, DunesServerException
    {

        Collection<ConfigurationElementCategory> categories = factory.getRootConfigurationElementCategorys();
        ConfigurationElementCategory found = null;
        ConfigurationElementCategory parent = null;
        if (categoryStack == null || categoryStack.length == 0)
        {
            // create an "import" category
            CategoryElement elm = new CategoryElement("ERRONEOUS IMPORT", "Erroneous import from package");
            categoryStack = new CategoryElement[1];
            categoryStack[0] = elm;
        }

        for (int i = 0; i < categoryStack.length; i++)
        {
            found = null;
            String categoryName = categoryStack[i].getName();
            for (ConfigurationElementCategory cat : categories)
            {
                if (cat.getName().equals(categoryName))
                {
                    found = cat;
                    break;
                }
            }
            if (found == null)
            {
                ConfigurationElementCategory newCat = new ConfigurationElementCategory(null, null);
                newCat.setName(categoryStack[i].getName());
                newCat.setDescription(categoryStack[i].getDescription());
                newCat.setParentConfigurationElementCategory(parent);
                found = factory.insertConfigurationElementCategory(newCat);
                categories.add(found);
            }
            parent = found;
            categories = factory.getConfigurationElementCategorys(found);
        }
        return parent.getId();
    }

    /**
     * Same top-down find-or-create walk as for workflow categories, applied to resource element
     * categories.
     */
    public static String getOrCreateResourceElementCategoryWithStack(IVSOFactory factory, CategoryElement categoryStack[])
        throws RemoteException, DunesServerException
    {

        Collection<ResourceElementCategory> categories = factory.getRootResourceElementCategorys();
        ResourceElementCategory found = null;
        ResourceElementCategory parent = null;
        if (categoryStack == null || categoryStack.length == 0)
        {
            // create an "import" category
            CategoryElement elm = new CategoryElement("ERRONEOUS IMPORT", "Erroneous import from package");
            categoryStack = new CategoryElement[1];
            categoryStack[0] = elm;
        }

        for (int i = 0; i < categoryStack.length; i++)
        {
            found = null;
            String categoryName = categoryStack[i].getName();
            for (ResourceElementCategory cat : categories)
            {
                if (cat.getName().equals(categoryName))
                {
                    found = cat;
                    break;
                }
            }
            if (found == null)
            {
                ResourceElementCategory newCat = new ResourceElementCategory(null, null);
                newCat.setName(categoryStack[i].getName());
                newCat.setDescription(categoryStack[i].getDescription());
                newCat.setParentResourceElementCategory(parent);
                found = factory.insertResourceElementCategory(newCat);
                categories.add(found);
            }
            parent = found;
            categories = factory.getResourceElementCategorys(found);
        }
        return parent.getId();
    }

}
