/*
 * Static helpers for policy templates. They copy one template's content and metadata into another,
 * build a category path separated by " / ", and check for a name clash within a template's
 * category. The naming overload of clonePolicyTemplate loads the source's version history first,
 * so its XML content is present when the two-argument clone copies it.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.IVSOFactory;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.ObjectCompare;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

public class PolicyTemplateHelper { 
    
    /**
     * Clone a PolicyTemplate xml content
     */
    public static PolicyTemplate clonePolicyTemplate(PolicyTemplate other, String finalName, String finalVersion) {
        // Force to load other versionHistory if not already loaded
        other.getVersionHistory().loadItemsContent();

        // Create the result PolicyTemplate
        PolicyTemplate result = new PolicyTemplate(null, null);
        result.initPolicyContent();
        clonePolicyTemplate(other, result);
        // Name and version are set after the copy because the copy overwrites them with the
        // source's values.
        result.setName(finalName);
        result.setVersion(finalVersion);
        return result;
    }

    /**
     * Clone some properties of a PolicyTemplate in another PolicyTemplate.
     * 
     * @param other
     * @param result
     */
    public static void clonePolicyTemplate(PolicyTemplate other, PolicyTemplate result) {
        result.setName(other.getName());
        result.setDescription(other.getDescription());
        result.initPolicyContent();
        result.getPolicyContent().setObfuscationOwner(other.getPolicyContent().getObfuscationOwner());
        result.getPolicyContent().setXmlContent(other.getPolicyContent().getXmlContent());
        result.setVersion(other.getVersion());
        result.setVersionHistory(VersionHistory.newWithXmlContent(other.getVersionHistory().getXmlContent()));
        result.setAllowedOperations(other.getAllowedOperations());
    }
    
    protected static String getCategroyPath(PolicyTemplate policyTemplate) {
    	// Walks up from the template's category through its parents, prepending each name so the
    	// root comes first. For example, category B under A gives "A / B"; a template with no
    	// category gives an empty string.
    	StringBuffer buffer = new StringBuffer("");
		PolicyTemplateCategory cat = policyTemplate.getPolicyTemplateCategory();
		while(cat != null) {
			buffer.insert(0, cat.getName());
			cat = cat.getParentPolicyTemplateCategory(); 
			if(cat != null) buffer.insert(0, " / ");
		}
    	return buffer.toString();
    }
    
    public static boolean nameAlreadyExists(String name, IVSOFactory factory, PolicyTemplate ignore) throws RemoteException, DunesServerException {
        PolicyTemplate pol = null;
            PolicyTemplateCategory category = ignore.getPolicyTemplateCategory();
            if (category != null) {
	            Collection<PolicyTemplate> pols = category.getPolicyTemplates();
	            boolean found = false;
	            // Stops at the first template in the category whose name is equal. Templates in
	            // other categories are not checked, and when there is no category the result is
	            // false.
	            for (Iterator<PolicyTemplate> it = pols.iterator();!found && it.hasNext();) {
	                PolicyTemplate polt = it.next();
	                if (name.equals(polt.getName())) {
	                    pol = polt;
	                    found = true;
	                }
	            }
        }
        if (pol != null) {
            // A match is a clash only when it is a different template by id, so a template may
            // keep its own current name.
            if (ignore == null || !ObjectCompare.equals(pol.getId(), ignore.getId())) {
                return true;
            }
        }
        
        return false;
    }
    
}
