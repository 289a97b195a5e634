/*
 * Models a folder-like category of resource elements whose contents, subcategories and parent are
 * loaded lazily through the object factory, cast to IResourceElementFactory, and cached in
 * transient fields. Each loader links what it loads back to this category, so loaded children see
 * it as their parent without another lookup. invalidate drops the caches so the next getter
 * reloads them. Load failures are swallowed, leaving the cache null so a later call retries.
 */
package ch.dunes.model.resource;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IFolder;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.dunes.DunesCategory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.util.StringUtil;

import com.vmware.o11n.model.FolderUtil;

import java.util.Collection;
import java.util.Iterator;

/**
 * The ResourceElementCategory class represents the category of resourceelements.
 */
public class ResourceElementCategory extends DunesCategory<ResourceElementCategory> implements IFolder {
  
  /**
   * Object Type name of ResourceElementCategory.
   */
  public static final String OBJECT_NAME = "ResourceElementCategory";
  
  private static final long serialVersionUID = 1;
  
  public String name;
  public String parentCategoryId;
  public String description;

  private String checksum;
  
  /**
   * Transient caches are not serialized, so after deserialization they start null and are refilled
   * on first access.
   */
  private transient Collection<ResourceElement> resourceElements;
  private transient Collection<ResourceElementCategory> categories;
  
  private transient ResourceElementCategory parentCategory;
  
  public ResourceElementCategory(String anId) {
    super(anId);
  }
  
  public ResourceElementCategory(IObjectFactory aFactory, String anId) {
    super(aFactory, anId);
  }
  
  /**
   * @typeCoercion java.lang.String
   */
  public String getName() {
    return name;
  }

  public void setName(String value) {
    // Stores at most 100 characters of the given name, via StringUtil.truncate.
    name = StringUtil.truncate(value, 100);
  }

  /**
   * @name getChecksum
   * @description Returns the checksum of this.
   * @typeCoercion string
   * @return String
   */
  public String getChecksum() {
    return checksum;
  }

  public void setChecksum(String checksum) {
    this.checksum = checksum;
  }  
  
  /**
   * @typeCoercion java.lang.String
   */
  public String getDescription() {
    return description;
  }

  public void setDescription(String value) {
    // Descriptions are limited to 1024 characters, twice the 100 used for the name's cap...
    // rather, ten times and more: the cap here is 1024.
    description = StringUtil.truncate(value, 1024);
  }
  
  /**
   * type : VSO.FACTORY:VO_RESOURCE_ELEMENT[]
   */
  public Collection<ResourceElement> getResourceElements() {
    // Null means not loaded yet or a previous load threw; the field is assigned before the linking
    // loop, so a failure inside the loop still caches the partly linked collection.
    if(resourceElements == null) {
      try {
        resourceElements = 
          ((IResourceElementFactory) getFactory()).getResourceElements(this);
        Iterator<ResourceElement> iter = resourceElements.iterator();
        while(iter.hasNext()) {
          ResourceElement elt = iter.next();
          // Back-links each element so it need not query the factory for its category.
          elt.setResourceElementCategory(this);
        }
      } catch (Exception e) {
        // On failure the method returns whatever the field holds, which is null if the factory
        // call itself threw.
        IgnoredException.ignore(e);
      }
    }
    return resourceElements;
  }
  
  /**
   * @typeCoercion java.lang.String
   */
  public String getParentResourceElementCategoryId() {
    return parentCategoryId;
  }
  
  public void setParentResourceElementCategoryId(String value) {
    parentCategoryId = value;
  }
  
  /**
   * type      : DUNE.VSO_RESOURCE_CATEGORY
   */
  public ResourceElementCategory getParentResourceElementCategory() {
    // A null result, as for a top-level category, is not cached, so every call on such a category
    // asks the factory again.
    if(parentCategory == null) {
      try {
        parentCategory = ((IResourceElementFactory) getFactory()).getParentResourceElementCategory(this);
      } catch(Exception ex) {
        IgnoredException.ignore(ex);
      }
    }
    return parentCategory;
  }
  
  public void setParentResourceElementCategory(ResourceElementCategory value) {
    this.parentCategory = value;
    // Keeps the parent id in step with the parent object, clearing the id when the parent is
    // cleared.
    if(value != null) {
      this.parentCategoryId = value.getId();
    } else {
      this.parentCategoryId = null;
    }
  }

  /**
   * type : VSO.FACTORY:VSO_RESOURCE_CATEGORY[]
   */
  public Collection<ResourceElementCategory> getResourceElementCategorys() {
    if(categories == null) {
      try {
        categories = 
          ((IResourceElementFactory) getFactory()).getResourceElementCategorys(this);
        Iterator<ResourceElementCategory> iter = categories.iterator();
        while(iter.hasNext()) {
          ResourceElementCategory cat = iter.next();
          // Sets both the cached parent and the parent id of each subcategory to this category.
          cat.setParentResourceElementCategory(this);
        }
      } catch (Exception e) {
        IgnoredException.ignore(e);
      }
    }
    return categories;
  }
  
  @Override
  public IFolder getParentFolder() {
    return getParentResourceElementCategory();
  }

  /**
   * @name getFullName
   * @description Builds and returns the full qualified name of this folder.
   * @return typecoercion string
   */
  @Override
  public String getFullName() {
    return FolderUtil.getFullName(this);
  }

  @Override
  public void invalidate() {
    // Clears the superclass state first, then the three lazy caches; parentCategoryId is kept, so
    // the parent can be reloaded by id.
    super.invalidate();
    resourceElements = null;
    categories = null;
    parentCategory = null;
  }

  @Override
  public String getDunesObjectName() {
    return OBJECT_NAME;
  }
  
  /**
   * @name getPath
   * @description Builds and returns the full absolute path of this folder.
   * @return typecoercion string
   */
  public String getPath() {
    return FolderUtil.getPath(this);
  }  

  /**
   * @name getAccessRightsParent
   * @description Returns the parent as IAccessRightsOwner.
   * @return IAccessRightsOwner
   */
  @Override
  public IAccessRightsOwner getAccessRightsParent() {
    // A category without a parent falls back to the superclass's access-rights parent.
    if(getParentResourceElementCategory() != null) {
      return getParentResourceElementCategory();
    }
    
    return super.getAccessRightsParent();

  }

  /**
   * @name getParentObjectHandle
   * @description Returns the parent object handle.
   * @return ModelObjectHandle
   */
  @Override
  public ModelObjectHandle getParentObjectHandle() {
    // Built from the stored id alone, so no factory load is needed to get the handle.
    if(this.getParentResourceElementCategoryId() != null){
      return new ModelObjectHandle(ResourceElementCategory.OBJECT_NAME, this.getParentResourceElementCategoryId());
    }

    return super.getParentObjectHandle();

  }

  @Override
  public Collection<? extends DunesObject> getObjects() {
    // May return null when loading the elements failed.
    return getResourceElements();
  }
  
  @Override
  public Collection<ResourceElementCategory> getSubcategories() {
    return getResourceElementCategorys();
  }
  
  @Override
  public void setParent(ResourceElementCategory parent) {
    setParentResourceElementCategory(parent);
  }
}
