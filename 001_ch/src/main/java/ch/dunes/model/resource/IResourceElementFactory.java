/*
 * Declares the remote operations for reading and writing resource elements, their byte content and
 * the category tree that holds them. ResourceElement and ResourceElementCategory cast their
 * factory to this type and call the lookup methods to fill their transient fields on first access.
 * Every method declares both RemoteException and DunesServerException and carries a VSOMethodId
 * and VSOAllowedServerMode annotation. All of them except the child-count method also carry an
 * access-rights annotation: reads are marked AccessRightsFiltered with View, and writes are marked
 * AccessRightsRestricted with Edit.
 */
package ch.dunes.model.resource;

import ch.dunes.model.annotation.VSOAllowedServerMode;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.security.annotations.AccessRightsActions;
import com.vmware.o11n.security.annotations.AccessRightsFiltered;
import com.vmware.o11n.security.annotations.AccessRightsRestricted;

import java.rmi.RemoteException;
import java.util.List;

/**
 * The IResourceElementFactory provides access to remote persistence layer.
 */
public interface IResourceElementFactory {

  /**
   * Looks up one element by its id; the returned element is a separate object from any copy the
   * caller already holds.
   */
  @VSOMethodId("getResourceElementForId")
  @VSOAllowedServerMode
  @AccessRightsFiltered(AccessRightsActions.View)
  public ResourceElement getResourceElementForId(String anId)
    throws RemoteException, DunesServerException;

  /**
   * Returns the stored element rather than mutating the argument, so callers should continue with
   * the returned object, as ResourceElementCategoryUtil does for categories.
   */
  @VSOMethodId("insertResourceElement")
  @VSOAllowedServerMode
  @AccessRightsRestricted(value=AccessRightsActions.Edit, youngster=true)
  public ResourceElement insertResourceElement(ResourceElement obj)
    throws RemoteException, DunesServerException;

  /**
   * Updates only the element's own fields; content goes through updateAndGetResourceElementContent
   * or the deprecated updateResourceElementWithContent.
   */
  @VSOMethodId("updateResourceElementOnly")
  @VSOAllowedServerMode
  @AccessRightsRestricted(value=AccessRightsActions.Edit)
  public void updateResourceElementOnly(ResourceElement obj)
    throws RemoteException, DunesServerException;  

  @VSOMethodId("deleteResourceElement")
  @VSOAllowedServerMode
  @AccessRightsRestricted(AccessRightsActions.Edit)
  public void deleteResourceElement(ResourceElement obj)
    throws RemoteException, DunesServerException;

  /**
   * Creates an element together with its content and version history in one call, unlike
   * insertResourceElement, which takes only the element.
   */
  @VSOMethodId("insertNewResourceElement")
  @VSOAllowedServerMode
  @AccessRightsRestricted(value=AccessRightsActions.Edit, youngster=true)
  public ResourceElement insertNewResourceElement(ResourceElement newElt, ResourceElementContent newEltContent, VersionHistory newEltVH)
    throws RemoteException, DunesServerException;

  @VSOMethodId("getResourceElements")
  @VSOAllowedServerMode
  @AccessRightsFiltered(AccessRightsActions.View)
  public List<ResourceElement> getResourceElements(ResourceElementCategory elt)
    throws RemoteException, DunesServerException;

  /**
   * Like insertNewResourceElement but also takes a ContentSignature, so imported content can
   * arrive with a signature already attached.
   */
  @VSOMethodId("importResourceElement")
  @VSOAllowedServerMode
  @AccessRightsRestricted(value=AccessRightsActions.Edit, youngster=true)
  public ResourceElement importResourceElement(ResourceElement newElt, ResourceElementContent newEltContent, VersionHistory newEltVH, ContentSignature newEltContentSignature)
    throws RemoteException, DunesServerException;


  
  /**
   * ResourceElement.getResourceElementContent and loadContent call this to fill their transient
   * content cache.
   */
  @VSOMethodId("getResourceElementContent")
  @VSOAllowedServerMode
  @AccessRightsFiltered(AccessRightsActions.View)
  public ResourceElementContent getResourceElementContent(ResourceElement elt)
    throws RemoteException, DunesServerException;
  
  /**
   * ResourceElement.saveContent still routes through this deprecated variant, so removing it would
   * break that method.
   */
  @Deprecated
  @VSOMethodId("updateResourceElementWithContent")
  @VSOAllowedServerMode
  @AccessRightsRestricted(value=AccessRightsActions.Edit)
  public void updateResourceElementWithContent(ResourceElement obj, ResourceElementContent content)
    throws RemoteException, DunesServerException;

  /**
   * Returns the content after the update, so the caller can replace its cached copy instead of
   * reloading it.
   */
  @VSOMethodId("updateAndGetResourceElementContent")
  @VSOAllowedServerMode
  @AccessRightsRestricted(value=AccessRightsActions.Edit)
  public ResourceElementContent updateAndGetResourceElementContent(ResourceElement obj, ResourceElementContent content)
    throws RemoteException, DunesServerException;    

  
  /**
   * Returns the stored category; ResourceElementCategoryUtil adds this returned object, not the
   * argument, to the cached child list.
   */
  @VSOMethodId("insertResourceElementCategory")
  @VSOAllowedServerMode
  @AccessRightsRestricted(value=AccessRightsActions.Edit, youngster=true)
  public ResourceElementCategory insertResourceElementCategory(ResourceElementCategory resourceCategory)
    throws RemoteException, DunesServerException;

  @VSOMethodId("updateResourceElementCategory")
  @VSOAllowedServerMode
  @AccessRightsRestricted(value=AccessRightsActions.Edit)
  public void updateResourceElementCategory(ResourceElementCategory resourceCategory)
    throws RemoteException, DunesServerException;

  @VSOMethodId("deleteResourceElementCategory")
  @VSOAllowedServerMode
  @AccessRightsRestricted(value=AccessRightsActions.Edit)
  public void deleteResourceElementCategory(ResourceElementCategory resourceCategory)
    throws RemoteException, DunesServerException;

  /**
   * Supplies the top-level categories from which path lookups in ResourceElementCategoryUtil
   * begin.
   */
  @VSOMethodId("getRootResourceElementCategorys")
  @VSOAllowedServerMode
  @AccessRightsFiltered(AccessRightsActions.View)
  public List<ResourceElementCategory> getRootResourceElementCategorys()
    throws RemoteException, DunesServerException;
                         
  /**
   * ResourceElement.getResourceElementCategory calls this when its category field is still null.
   */
  @VSOMethodId("getResourceElementCategory")
  @VSOAllowedServerMode
  @AccessRightsFiltered(AccessRightsActions.View)
  public ResourceElementCategory getResourceElementCategory(ResourceElement elt)
    throws RemoteException, DunesServerException;
  
  /**
   * ResourceElementCategory.getParentResourceElementCategory calls this to fill its parent cache.
   */
  @VSOMethodId("getParentResourceElementCategory")
  @VSOAllowedServerMode
  @AccessRightsFiltered(AccessRightsActions.View)
  public ResourceElementCategory getParentResourceElementCategory(ResourceElementCategory elt)
    throws RemoteException, DunesServerException;
  
  /**
   * Returns the direct subcategories of the given category; the category links each returned child
   * back to itself as parent.
   */
  @VSOMethodId("getResourceElementCategorys")
  @VSOAllowedServerMode
  @AccessRightsFiltered(AccessRightsActions.View)
  public List<ResourceElementCategory> getResourceElementCategorys(ResourceElementCategory elt)
    throws RemoteException, DunesServerException;
  
  /**
   * Unlike the other methods, this one has no access-rights annotation, so callers get a count
   * without per-child View filtering.
   */
  @VSOMethodId("getChildsCountForResourceElementCategory")
  @VSOAllowedServerMode
  public long getChildsCountForResourceElementCategory(ResourceElementCategory parent) throws RemoteException, DunesServerException;
}
