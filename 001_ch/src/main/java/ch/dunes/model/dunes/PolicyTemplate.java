/*
 * Represents a policy template that has a version and a list of allowed operations and sits in a
 * template category. The public fields hold the stored state. The transient fields cache the
 * category, the version history and the category path, which are loaded when first needed by
 * casting getFactory() to IDunesObjectFactory. invalidate clears all of these caches, so the next
 * getter loads them again. setPolicyTemplateCategory keeps the category id in step with the object
 * and drops the cached path, which depends on the category.
 */
package ch.dunes.model.dunes;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.ICategoryPath;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IOperationsVerifier;
import ch.dunes.model.IPackageable;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

public class PolicyTemplate extends PolicyGeneric implements IPackageable, IVersionable, IOperationsVerifier, ICategoryPath {

    private static final long serialVersionUID = 4L;

    /**
     * Kept in step with policyTemplateCategory by setPolicyTemplateCategory. getParentObjectHandle
     * builds the parent handle from this id without loading the category.
     */
    public String policyTemplateCategoryId;
    public String version;
    public String allowedOperations;

    private transient PolicyTemplateCategory policyTemplateCategory;
    protected transient VersionHistory versionHistory;
    /**
     * Guards loadVersionHistory. It stays false after a failed load, so the next call tries again.
     */
    protected transient boolean versionHistoryLoaded = false;
    private transient String categoryPath;

    public PolicyTemplate(String id) {
        super(id);
    }

    public PolicyTemplate(IObjectFactory factory, String id) {
        super(factory, id);
    }

    /**
     * 
     * @see ch.dunes.model.dunes.PolicyGeneric#invalidate()
     */
    @Override
    public void invalidate() {
        // The cached history is invalidated before its reference is dropped, so any copy of that
        // history held elsewhere is invalidated too.
        super.invalidate();
        policyTemplateCategory = null;
        if (versionHistory != null) {
            versionHistory.invalidate();
        }
        versionHistory = null;
        versionHistoryLoaded = false;
        categoryPath = null;
    }

    /**
     * 
     * @see ch.dunes.model.IDunesObject#getDunesObjectName()
     */
    public String getDunesObjectName() {
        return "PolicyTemplate";
    }

    /**
     * 
     * @see ch.dunes.model.IModelObject#reloadFrom(ch.dunes.model.IModelObject)
     */
    public void reloadFrom(IModelObject another) {
        super.reloadFrom(another);
    }

    /**
     * @return the policyTemplateCategoryId
     */
    public String getPolicyTemplateCategoryId() {
        return policyTemplateCategoryId;
    }

    /**
     * @param aPolicyTemplateCategoryId the policyTemplateCategoryId to set
     */
    public void setPolicyTemplateCategoryId(String aPolicyTemplateCategoryId) {
        this.policyTemplateCategoryId = aPolicyTemplateCategoryId;
    }

    /**
     * @return the policyTemplateCategory
     */
    public PolicyTemplateCategory getPolicyTemplateCategory() {
        // If the factory call fails, the field stays null and the next call queries the factory
        // again.
        if (policyTemplateCategory == null) {
            try {
                policyTemplateCategory = ((IDunesObjectFactory) getFactory()).getPolicyTemplateCategory(this);
            } catch (RemoteException e) {
                IgnoredException.ignore(e);
            } catch (DunesServerException e) {
                IgnoredException.ignore(e);
            }
        }
        return policyTemplateCategory;
    }

    /**
     * @param aPolicyTemplateCategory the policyTemplateCategory to set
     */
    public void setPolicyTemplateCategory(PolicyTemplateCategory aPolicyTemplateCategory) {
        this.policyTemplateCategory = aPolicyTemplateCategory;
        // Passing null clears the cached category but keeps the old id.
        if (aPolicyTemplateCategory != null) {
            policyTemplateCategoryId = aPolicyTemplateCategory.getId();
        }
        // The cached path was built from the previous category, so it is cleared and built again
        // on the next getCategoryPath call.
        this.categoryPath = null;
    }

    /**
     * 
     * @see ch.dunes.model.dunes.IVersionable#getVersion()
     */
    public String getVersion() {
        return version;
    }

    /**
     * 
     * @see ch.dunes.model.dunes.IVersionable#setVersion(java.lang.String)
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * 
     * @see ch.dunes.model.IPackageable#getPackageableId()
     */
    public String getPackageableId() {
        return getId();
    }

    /**
     * 
     * @see ch.dunes.model.dunes.IVersionable#getVersionContent()
     */
    public String getVersionContent() {
        return getPolicyContent().getXmlContent();
    }

    /**
     * 
     * @see ch.dunes.model.dunes.IVersionable#getVersionHistory()
     */
    public VersionHistory getVersionHistory() {
        // Uses the template's own factory. If the load fails, this returns null or any history
        // that was set earlier.
        loadVersionHistory(getFactory());
        return versionHistory;
    }

    public void setVersionHistory(VersionHistory history) {
        versionHistory = history;
        // Setting null still marks the history as loaded, so loadVersionHistory does not query the
        // factory and getVersionHistory returns null.
        if (history != null) {
            versionHistory.setDunesObjectId(getId());
        }
        versionHistoryLoaded = true;
    }

    /**
     * 
     * @see ch.dunes.model.ar.IAccessRightsOwner#getAccessRightsParent()
     */
    public IAccessRightsOwner getAccessRightsParent() {
        return getPolicyTemplateCategory();
    }

    /**
     * 
     * @see ch.dunes.model.IModelObject#getParentObjectHandle()
     */
    public ModelObjectHandle getParentObjectHandle() {
        return new ModelObjectHandle("PolicyTemplateCategory", getPolicyTemplateCategoryId());
    }

    public String toString() {
        return super.toString() + " (" + name + ")";
    }

    /**
     * 
     * @see ch.dunes.model.dunes.IVersionable#loadVersionHistory(ch.dunes.model.IObjectFactory)
     */
    public void loadVersionHistory(IObjectFactory factory) {
        // The cast sits inside the catch for Exception, so a factory that is not an
        // IDunesObjectFactory also ends in the ignored exception and leaves the flag false.
        if (!versionHistoryLoaded) {
            try {
                versionHistory = ((IDunesObjectFactory) factory).getVersionHistory(getId());
                versionHistoryLoaded = true;
            } catch (Exception e) {
                IgnoredException.ignore(e);
            }
        }
    }

    /**
     * Get the list of allowed operations for this policy.
     * 
     * @return The list of allowed operations.
     * @see ch.dunes.model.IOperationsVerifier#getAllowedOperations()
     */
    public String getAllowedOperations() {
        return allowedOperations;
    }

    /**
     * Set the list of allowed operations for this policy.
     * 
     * @param allowedOperations The list of allowed operations for this policy.
     */
    public void setAllowedOperations(String allowedOperations) {
        this.allowedOperations = allowedOperations;
    }

    /**
     * Lazily computes and caches the category path of this template.
     */
    public synchronized String getCategoryPath() {
        // The path stays cached until invalidate or setPolicyTemplateCategory clears it. The
        // synchronized method makes sure concurrent callers see a single computed value.
        if (this.categoryPath == null) {
            this.categoryPath = PolicyTemplateHelper.getCategroyPath(this);
        }
        
        return this.categoryPath;
    }
}
