package ch.dunes.model.dunes;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Helper methods for operations on policy template categories.
 */
public class PolicyTemplateCategoryHelper {

    /**
     * Gives only the ancestors of root, excluding root itself; for a top-level category the result
     * is empty.
     */
    public static String getCategoryDisplay(PolicyTemplateCategory root) {
        // Creates a new StringBuffer for the category path
        StringBuffer buffer = new StringBuffer("");
        
        // Gets a reference to the parent category if present
        PolicyTemplateCategory cat = root.getParentPolicyTemplateCategory();
        
        // Walks up the category hierarchy
        while (cat != null) {
            // Adds the name of the category
            buffer.insert(0, cat.getName());
            
            // Proceeds to the next category
            cat = cat.getParentPolicyTemplateCategory();
        
            if (cat != null) {
                buffer.insert(0, " / ");
            }
        }
        
        // Returns the category path
        return buffer.toString();
    }

    public static String getFullCategoryDisplay(PolicyTemplateCategory root) {
        // Creates a new StringBuffer for the category path
        StringBuffer buffer = new StringBuffer("");
        
        // Starts with the given category
        PolicyTemplateCategory cat =  root;
        
        // Walks up the category hierarchy
        while (cat != null) {
            // Adds the name of the category
            buffer.insert(0, cat.getName());
            
            // Proceeds to the next category
            cat = cat.getParentPolicyTemplateCategory();
        
            if (cat != null) {
                buffer.insert(0, " / ");
            }
        }
        
        // Returns the category path
        return buffer.toString();
    }
    
    /**
     * Walks the path one segment at a time from the root categories, matching names exactly; the
     * first segment that matches nothing returns null.
     */
    public static PolicyTemplateCategory getPolicyTemplateCategoryForPath(String tempPath, IVSOFactoryClient serverFactory) throws RemoteException, DunesServerException {
        Collection children = serverFactory.getRootPolicyTemplateCategorys();
        
        PolicyTemplateCategory retCat = null;
        
        // Empty segments, as from a leading "/", match only a category with an empty name.
        for (String catName : tempPath.split("/")) {
            boolean found = false;
            
            Iterator it = children.iterator();
            
            while(it.hasNext() && !found) {
                PolicyTemplateCategory cat = (PolicyTemplateCategory)it.next();
                
                if(cat.getName().equals(catName)) {
                    found = true;
                    children = cat.getPolicyTemplateCategorys();
                    retCat = cat;
                }
            }
            
            if(!found) {
                retCat = null;
                break;
            }
        }
        
        return retCat;
    }    

    /**
     * Recursively gathers the templates of the category and all its descendants into a new list.
     */
    public static Collection<PolicyTemplate> getAllPolicyTemplatesOfCategory(PolicyTemplateCategory category) {
        Collection<PolicyTemplate> templates = category.getPolicyTemplates();
        // copy so the category's cached collection is not modified
        Collection<PolicyTemplate> elements = templates == null ? new ArrayList<PolicyTemplate>() : new ArrayList<PolicyTemplate>(templates);
        
        Collection<PolicyTemplateCategory> categories = category.getPolicyTemplateCategorys();
        
        Iterator<PolicyTemplateCategory> iter = categories.iterator();
        
        while (iter.hasNext()) {
                PolicyTemplateCategory currentCategory = iter.next();
                elements.addAll(getAllPolicyTemplatesOfCategory(currentCategory));
            } 
        return elements;
    }
}
