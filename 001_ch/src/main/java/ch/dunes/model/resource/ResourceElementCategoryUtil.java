package ch.dunes.model.resource;

import ch.dunes.model.IVSOFactory;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

public class ResourceElementCategoryUtil {

  /**
   * Search for a matching path in the data storage, or create a 
   * new path from the pathSegments.  
   * @param pathSegments List(String) - The list of segment names to be walked, or created
   * @param factory IVSOFactory  - pre-authenticated factory, the base of all operations
   * @return the deepest ResourceElementCategory found, or newly created
   * @throws RemoteException 
   * @throws DunesServerException 
   */
  public static ResourceElementCategory getOrCreateResourceCategoryForPath(List<String> pathSegments, IVSOFactory factory) throws RemoteException, DunesServerException{
    ResourceElementCategory lastCategory = null;
    // Walks one segment per level, starting at the roots; an empty list returns null.
    for (String categoryName : pathSegments) {
      Collection<ResourceElementCategory> categoriesToCheck;
      if (lastCategory == null) {
        // - Root path
        categoriesToCheck = factory.getRootResourceElementCategorys();
      } else {
        //Search category path
        categoriesToCheck = lastCategory.getResourceElementCategorys();
      }

      ResourceElementCategory newResourceElementCategory = null;
      for (ResourceElementCategory category : categoriesToCheck) {
        // Compares the public field directly; a category with a null name throws
        // NullPointerException here.
        if (category.name.equals(categoryName)) {
          newResourceElementCategory = category;
          break;
        }
      }

      if (newResourceElementCategory == null) {
        // - Create new resource element category
        newResourceElementCategory = new ResourceElementCategory(null);
        newResourceElementCategory.setName(categoryName);
        newResourceElementCategory.setParentResourceElementCategory(lastCategory);
        newResourceElementCategory = factory.insertResourceElementCategory(newResourceElementCategory);
        if (lastCategory != null) {
          // The new category is added to the cached child or root list so later walks in this
          // session find it without reloading.
          if (!lastCategory.getResourceElementCategorys().contains(newResourceElementCategory)) {
            lastCategory.getResourceElementCategorys().add(newResourceElementCategory);
          }
        } else if (!factory.getServerObject().getRootResourceElementCategorys().contains(newResourceElementCategory)) {
          factory.getServerObject().getRootResourceElementCategorys().add(newResourceElementCategory);
        }
      }
      lastCategory = newResourceElementCategory;
    }

    return lastCategory;
  }
  
  /**
   * Walks the category path given by the pathSegments without creating anything.
   * @param pathSegments the list of segment names to be walked
   * @param factory pre-authenticated factory, the base of all operations
   * @return the deepest ResourceElementCategory, or null if a segment is missing
   * @throws RemoteException
   * @throws DunesServerException
   */
  public static ResourceElementCategory getResourceCategoryForPath(List<String> pathSegments, IVSOFactory factory) throws RemoteException, DunesServerException {

    ResourceElementCategory lastCategory = null;
    for (String categoryName : pathSegments) {
      Collection<ResourceElementCategory> categoriesToCheck;
      if (lastCategory == null) {
        // - Root path
        categoriesToCheck = factory.getRootResourceElementCategorys();
      } else {
        //Search category path
        categoriesToCheck = lastCategory.getResourceElementCategorys();
      }

      ResourceElementCategory newResourceElementCategory = null;
      for (ResourceElementCategory category : categoriesToCheck) {
        // Exact, case-sensitive match; the first category with that name wins.
        if (category.getName().equals(categoryName)) {
          newResourceElementCategory = category;
          break;
        }
      }

      if (newResourceElementCategory == null) {
        // Stops at the first missing segment; nothing is created.
        return null;
      }
      lastCategory = newResourceElementCategory;
    }

    return lastCategory;  }

}
