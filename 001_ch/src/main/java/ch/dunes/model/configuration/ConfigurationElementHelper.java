/*
 * Static helpers clone configuration elements, build and resolve slash-separated category paths,
 * and check name uniqueness within a category. They also find attributes without values and merge
 * the attribute set of one element into another. The merge and value-clearing helpers reparse each
 * element's content XML, change attribute objects in place and return the resulting XML through
 * XmlConfigurationElementContentWriter. They do not save anything, so the caller must store the
 * returned XML.
 */
package ch.dunes.model.configuration;

import ch.dunes.model.Attribute;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.ObjectCompare;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class ConfigurationElementHelper {

    public static ConfigurationElement cloneConfigurationElement(ConfigurationElement other, String name) {
    	other.getVersionHistory().loadItemsContent();  //content of versionhistory must be loaded to get its xmlContent!
    	// The clone has no factory and no id. Only its name and config status differ from what the
    	// two-argument overload copies.
    	ConfigurationElement result = new ConfigurationElement(null,null);
    	result.initContent();  // the content must be initialized because cloneConfigurationElement puts its xmlContent in content!!
    	ConfigurationElementHelper.cloneConfigurationElement(other, result);
    	result.setName(name);
    	result.setConfigStatus(other.getConfigStatus());
    	return result;
    }
  
    /**
     * Copies name, description, content XML, version and a new history built from the source
     * history XML. Category and config status are not copied. Attributes are not copied as
     * objects; result.getAttributes later parses them from the copied XML.
     */
    public static void cloneConfigurationElement(ConfigurationElement other, ConfigurationElement result) {
		// copy all important attributes from the other configurationElement		
		result.setName(other.getName());
		result.setDescription(other.getDescription());
		result.initContent();  // the content must be initialized here, otherwise following nullpointer...
		result.getConfigurationElementContent().setXmlContent( 
				other.getConfigurationElementContent().getXmlContent());
		result.setVersion(other.getVersion());
		result.setVersionHistory(
						VersionHistory.newWithXmlContent(
								other.getVersionHistory().getXmlContent()));
		
	}

    public static boolean hasMissingAttributes(ConfigurationElement ce) {
    	Collection<Attribute> attribs = ce.getAttributes();
    	for(Attribute attribute : attribs) {
    		// A value counts as missing when it is null or the literal "__NULL__" marker. An empty
    		// string, as written by createContentWithoutAttributeValues, is not missing.
    		if(attribute.getStringValue() == null || attribute.getStringValue().equals("__NULL__")) {
    			return true;
    		}    	
    	}
    	return false;
    }
    
    public static String getCategroyPath(ConfigurationElement item) {
		StringBuffer buffer = new StringBuffer("");
        ConfigurationElementCategory cat = item.getConfigurationElementCategory();
		// The path is built from the leaf upward by prepending each name. A category B under
		// parent A yields "A / B"; an element without a category yields "".
		while (cat != null) {
			buffer.insert(0, cat.getName());
            cat = cat.getParentConfigurationElementCategory();
			if (cat != null) {
				buffer.insert(0, " / ");
			}
		}
		return buffer.toString();
    }
    
    public static ConfigurationElementCategory getConfigurationElementCategoryForPath(String path, 
            IVSOFactoryClient factory) throws RemoteException, DunesServerException {
        Collection<ConfigurationElementCategory> children = factory.getRootConfigurationElementCategorys();
        // Segments are compared exactly without trimming. "A/B" resolves root A and then its child
        // B, while spaces around a slash stay part of the names. Any unmatched segment returns
        // null.
        String[] pathNames = path.split("/");
        ConfigurationElementCategory retCat = null;
        for (String catName : pathNames) {
            boolean found = false;
            for (ConfigurationElementCategory cat : children) {
                if (cat.getName().equals(catName)) {
                    //Move to next sub category
                    found = true;
                    children = cat.getConfigurationElementCategorys();
                    retCat = cat;
                    break;
                }
            }
            if (!found) {
                return null;
            }
        }
        return retCat;
    }
    
    public static boolean nameAlreadyExists(String name, IVSOFactory factory, ConfigurationElement ignore) 
        throws RemoteException, DunesServerException {
        ConfigurationElementCategory category = ignore.getConfigurationElementCategory();
        ConfigurationElement elt = null;

        // Only the element's own category is searched, and the first element with that name is
        // taken. Without a category the answer is false.
        if (category != null) {
            Collection<ConfigurationElement> elts = category.getConfigurationElements();
            Iterator<ConfigurationElement> it = elts.iterator();
            boolean found = false;
            while (it.hasNext() && !found) {
                ConfigurationElement thisElt = it.next();
                if (name.equals(thisElt.getName())) {
                    elt = thisElt;
                    found = true;
                }
            }
        }
        // A match that is the ignored element itself, judged by id, does not count as a duplicate.
        if (elt != null && !ObjectCompare.equals(elt.getId(), ignore.getId())) {
            return true;
        }
        else {
            return false;
        }
    }
    

    public static Collection<Attribute> computeMissingAttributes(ConfigurationElement ce) {
	    Collection<Attribute> result = new Vector<Attribute>();
    	Collection<Attribute> attribs = ce.getAttributes();
    	for(Attribute attribute : attribs) {
    		// Uses the same missing-value test as hasMissingAttributes, but collects every match
    		// instead of stopping at the first.
    		if(attribute.getStringValue() == null || attribute.getStringValue().equals("__NULL__")) {
    			result.add(attribute);
    		}    	
    	}
    	return result;
	}
    
    /**
     * Overrides existing keys (attributes) in oldCfgElt. Add 
     * additional keys to oldCfgElt.
     * @param oldCfgElt
     * @param newCfgElt
     */
    public static String overrideExistingKeys(ConfigurationElement oldCfgElt,
    		ConfigurationElement newCfgElt) {
    	return mergeKeys(oldCfgElt, newCfgElt, false);
    }

    /**
     * Adds new keys (attributes) to oldCfgElt and updates type and
     * description of existing ones, ignoring the values of newCfgElt.
     * 
     * @param oldCfgElt
     * @param newCfgElt
     */
    public static String mergeKeysAndIgnoreNewValues(ConfigurationElement oldCfgElt,
    		ConfigurationElement newCfgElt) {
    	return mergeKeys(oldCfgElt, newCfgElt, true);    	
    }
    
    /**
     * Returns the xml content of the configuration element with all
     * attribute values cleared.
     *
     * @param cfgElement
     * @return
     */
    public static String createContentWithoutAttributeValues(
            ConfigurationElement cfgElement) {
        // load configuration element
        XmlConfigurationElementContentReader reader 
            = new XmlConfigurationElementContentReader();
        reader.fillConfigurationElement(
        		cfgElement, cfgElement.getConfigurationElementContent().getXmlContent());
        
        Collection<Attribute> attributes = cfgElement.getAttributes();
        for (Attribute attr : attributes) {
            // Values are cleared in place, so cfgElement itself keeps the emptied values after the
            // XML is returned.
            attr.setValueAsString("");
        }

        XmlConfigurationElementContentWriter writer
        	= new XmlConfigurationElementContentWriter(true);
        return writer.writeAsXml(cfgElement);
    }
    
    /**
     * Internal function for merging keys of two configurationelements.
     *
     * @param oldCfgElt
     * @param newCfgElt
     * @param ignoreNewValues
     * @return
     */
    private static String mergeKeys(ConfigurationElement oldCfgElt,
    		ConfigurationElement newCfgElt, boolean ignoreNewValues) {
		boolean keyAdded = false;
		
        // load configurationelements
        XmlConfigurationElementContentReader reader 
            = new XmlConfigurationElementContentReader();
        reader.fillConfigurationElement(
        		oldCfgElt, oldCfgElt.getConfigurationElementContent().getXmlContent());
        Collection<Attribute> oldAtts = oldCfgElt.getAttributes();
        reader.fillConfigurationElement(
        		newCfgElt, newCfgElt.getConfigurationElementContent().getXmlContent());
        Collection<Attribute> newAtts = newCfgElt.getAttributes();

        // clear the values of the new attributes
        if(ignoreNewValues) {
        	// The new element's attribute objects are changed here. Keys added below therefore
        	// arrive with an empty value, while existing keys keep their old value.
        	for(Attribute attr : newAtts) {
        		attr.setValueAsString("");
    		}        	
        }

            
        
		if(newAtts != null) {
			if(oldAtts == null) {
				oldCfgElt.setAttributes(newAtts);
	        	keyAdded = true;
			} else {
				Iterator<Attribute> itNewAtts = newAtts.iterator();
				while(itNewAtts.hasNext()) {
			    	Attribute newAtt = itNewAtts.next();
			    	// The lookup goes through oldCfgElt.getAttributes, which is the same
			    	// collection as oldAtts. If newAtts holds x twice and old has none, the first
			    	// x is added and the second only updates it.
			    	Attribute oldAtt = oldCfgElt.getAttributeWithKey(newAtt.getName());
			    	
			    	if(oldAtt == null) {
			    		oldAtts.add(newAtt);
			    		keyAdded = true;
			    	} else {
			    		// change description and type
			        	oldAtt.setType(newAtt.getType());
			        	oldAtt.setDescription(newAtt.getDescription());
			        	if (!ignoreNewValues) {
				        	oldAtt.setValueAsString(newAtt.getStringValue());
			        	}
			    	}		    	
			    }
				oldCfgElt.setAttributes(oldAtts);
	        }
		}            
    	
    	// The status changes only when a key was added. For old {host=a} and new {host=b,
    	// port=80}, overriding yields host=b and port=80, while ignoring new values yields host=a
    	// and port="". Both set NEED_CONFIG because port was added.
    	if(keyAdded) {
    		oldCfgElt.setConfigStatus(
    				ConfigurationElement.CONFIG_STATUS_NEED_CONFIG);    		
    	}
    	
    	XmlConfigurationElementContentWriter writer
    		= new XmlConfigurationElementContentWriter(true);
    	return writer.writeAsXml(oldCfgElt);
    }
}
