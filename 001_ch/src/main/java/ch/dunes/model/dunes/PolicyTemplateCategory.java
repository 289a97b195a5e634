/*
 * Represents one folder in a tree of policy template categories. It holds a name, a parent id and
 * a description, and loads its parent, its child templates and its child categories from the
 * factory when first asked. When the children are loaded, each one is given this category as its
 * parent, so it does not need to look the parent up again. invalidate drops the three cached links
 * so they are loaded again. getFullName and getPath walk up through the parent folders to build a
 * name from the root down.
 */
package ch.dunes.model.dunes;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IFolder;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.util.StringUtil;

import java.util.Collection;
import java.util.Iterator;

public class PolicyTemplateCategory extends DunesObject implements IFolder {
    
    private static final long serialVersionUID = 2L;

    public String name;
    public String parentPolicyTemplateCategoryId;
    public String description;
    

    
    private transient Collection<PolicyTemplate> policyTemplates;
    private transient Collection<PolicyTemplateCategory> policyTemplateCategories;
    private transient PolicyTemplateCategory parentPolicyTemplateCategory;
    
    public PolicyTemplateCategory(String anId) {
        super(anId);
    }

    public PolicyTemplateCategory(IObjectFactory aFactory, String anId) {
        super(aFactory, anId);
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String aName) {
        // Names longer than 100 characters are cut to that length.
        this.name = StringUtil.truncate(aName, 100);
    }
    
     /**
     * @return the parentPolicyTemplateCategoryId
     */
    public String getParentPolicyTemplateCategoryId() {
        return parentPolicyTemplateCategoryId;
    }

    /**
     * @param aParentPolicyTemplateCategoryId the parentPolicyTemplateCategoryId to set
     */
    public void setParentPolicyTemplateCategoryId(String aParentPolicyTemplateCategoryId) {
        this.parentPolicyTemplateCategoryId = aParentPolicyTemplateCategoryId;
    }
    
     /**
     * @return the parentPolicyTemplateCategory
     */
    public PolicyTemplateCategory getParentPolicyTemplateCategory() {
        // Any exception leaves the result null. For a root category the cache stays null, so every
        // call asks the factory again.
        if (parentPolicyTemplateCategory==null) {
            try {
                parentPolicyTemplateCategory = ((IDunesObjectFactory)getFactory()).getParentPolicyTemplateCategory(this);
            } catch(Exception e) {
                IgnoredException.ignore(e);
            }
        }
        return parentPolicyTemplateCategory;
    }

    /**
     * @param aParentPolicyTemplateCategory the parentPolicyTemplateCategory to set
     */
    public void setParentPolicyTemplateCategory(PolicyTemplateCategory aParentPolicyTemplateCategory) {
        parentPolicyTemplateCategory = aParentPolicyTemplateCategory;
        // Unlike PolicyTemplate.setPolicyTemplateCategory, passing null also clears the stored id.
        if (aParentPolicyTemplateCategory!=null) {
            this.parentPolicyTemplateCategoryId = aParentPolicyTemplateCategory.getId();
        } else {
            this.parentPolicyTemplateCategoryId = null;            
        }
    }
    
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String aDescription) {
        // Descriptions longer than 1024 characters are cut to that length.
        this.description = StringUtil.truncate(aDescription, 1024);
    }
    
    
    public Collection<PolicyTemplate> getPolicyTemplates() {
        // If the factory fails, the collection stays null and null is returned, so callers must
        // handle a null result.
        if (policyTemplates==null) {
            try {
                policyTemplates = ((IDunesObjectFactory)getFactory()).getPolicyTemplates(this);
                Iterator<PolicyTemplate> iter = policyTemplates.iterator();
                while (iter.hasNext()) {
                    PolicyTemplate pt = iter.next();
                    // Giving each template this category as its parent also clears that template's
                    // cached category path.
                    pt.setPolicyTemplateCategory(this);
                }
            } 
            catch (Exception e) {
                IgnoredException.ignore(e);
            } 
        }
        return policyTemplates;
    }
    
    public Collection<PolicyTemplateCategory> getPolicyTemplateCategorys() {
        if (policyTemplateCategories==null) {
            try {
                policyTemplateCategories = ((IDunesObjectFactory)getFactory()).getPolicyTemplateCategorys(this);
                Iterator<PolicyTemplateCategory> iter = policyTemplateCategories.iterator();
                while (iter.hasNext()) {
                    PolicyTemplateCategory ptCat = iter.next();
                    // Links each child category back to this category and sets its parent id.
                    ptCat.setParentPolicyTemplateCategory(this);
                }
            } catch(Exception e) {
                IgnoredException.ignore(e);
            }
        }
        return policyTemplateCategories;
    }
    
    public void invalidate() {
        super.invalidate();
        policyTemplates = null;
        policyTemplateCategories = null;
        parentPolicyTemplateCategory = null;
    }
    
    public String getDunesObjectName() {
        return "PolicyTemplateCategory";
    }
    
    public IAccessRightsOwner getAccessRightsParent() {
        // Categories with a parent inherit access rights from it, and root categories use the
        // default from the superclass. The second call reads the cached parent.
        if (getParentPolicyTemplateCategory()!=null) return getParentPolicyTemplateCategory(); 
        return super.getAccessRightsParent();
    }   
    
    
    public ModelObjectHandle getParentObjectHandle() {
        // Builds the handle from the stored id alone, without loading the parent category.
        if (getParentPolicyTemplateCategoryId()!=null) {
            return new ModelObjectHandle("PolicyTemplateCategory", getParentPolicyTemplateCategoryId());
        } else {
            return super.getParentObjectHandle();
        }
    }
    
    public IFolder getParentFolder() {
        return getParentPolicyTemplateCategory();
    }
    
    public String getFullName() {
        String fullName = getName();
        IFolder folder = getParentFolder();
        // Each step up may load a parent from the factory. For example, Root above Sub above Leaf
        // gives "Root / Sub / Leaf".
        for (; folder!=null; folder = folder.getParentFolder()) {
            fullName = folder.getName() + " / " + fullName;
        }
        return fullName;
    }
    
    public String toString() {
        return super.toString() + " (" + name + ")";
    }
    
    /**
     * Walks up in the same way as getFullName but joins the names with "/" and no spaces, which
     * gives "Root/Sub/Leaf".
     */
    public String getPath() {
        String fullName = getName();
        IFolder folder = getParentFolder();
        for (; folder!=null; folder = folder.getParentFolder()) {
            fullName = folder.getName() + "/" + fullName;
        }
        return fullName;
    }
}
