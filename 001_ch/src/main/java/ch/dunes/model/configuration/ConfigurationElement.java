/*
 * Represents a named, categorized configuration element whose key/value attributes live as XML in
 * a separately loaded content object. Content, category, version history, attributes and the
 * category path are transient caches. They are fetched lazily through the factory, and fetch
 * exceptions are swallowed, leaving the field null. Attributes are parsed from the content XML by
 * XmlConfigurationElementContentReader. saveContent serializes them back with
 * XmlConfigurationElementContentWriter and hands the content to the factory. invalidate clears
 * every cache so the next getter reloads.
 */
package ch.dunes.model.configuration;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.Attribute;
import ch.dunes.model.ICategoryPath;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IParameter;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.XmlModelWriter;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectContentHolder;
import ch.dunes.model.dunes.IDunesObjectFactory;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.StringUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class ConfigurationElement extends DunesObject implements IPackageable, IVersionable, 
    IDunesObjectContentHolder, ICategoryPath {
	
	private static final long serialVersionUID = 2L;

	/**
	 * ConfigurationElementHelper.mergeKeys switches an element to CONFIG_STATUS_NEED_CONFIG
	 * whenever it adds a key.
	 */
	public static final int CONFIG_STATUS_OK = 1;

	public static final int CONFIG_STATUS_NEED_CONFIG = 0;

	public String name;

	public String categoryId;

    public String version;

	public int configStatus;

    public String description;

	/** Filled if a full deep read was performed which includes the model */
	protected transient ConfigurationElementContent content;

	private transient ConfigurationElementCategory category;

    protected transient VersionHistory versionHistory;

    protected transient boolean versionHistoryLoaded = false;
    
    private transient Collection<Attribute> attributes;
    
    private transient String categoryPath;

	public ConfigurationElement(String anId) {
		super(anId);
	}

	public ConfigurationElement(IObjectFactory aFactory, String anId) {
		super(aFactory, anId);
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		// StringUtil.truncate is called with a limit of 100; the description uses 1024.
		this.name = StringUtil.truncate(value, 100);
	}

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = StringUtil.truncate(value, 1024);
    }

	public int getConfigStatus() {
		return configStatus;
	}

	public void setConfigStatus(int value) {
		this.configStatus = value;
	}

	public String getConfigurationElementCategoryId() {
		return categoryId;
	}

	public void setConfigurationElementCategoryId(String value) {
		this.categoryId = value;
	}

	public ConfigurationElementCategory getConfigurationElementCategory() {
		// A failed or null lookup leaves category null, so the factory is asked again on the next
		// call.
		if (category == null) {
			try {
				category = ((IConfigurationElementFactory) getFactory())
						.getConfigurationElementCategory(this);
			} catch (Exception ex) {
				IgnoredException.ignore(ex);
			}
		}
		return category;
	}

	public void setConfigurationElementCategory(
			ConfigurationElementCategory value) {
		this.category = value;
		// A null category keeps the previous categoryId, so getParentObjectHandle still points at
		// the old id.
		if (value != null) {
			this.categoryId = value.getId();
		}

		// The path is derived from the category chain, so it must be recomputed after the category
		// changes.
		categoryPath = null;
	}

	public ConfigurationElementContent getConfigurationElementContent() {
		// This may return null if the factory returned no content or threw.
		loadContent(getFactory());
		return content;
	}

    public void setConfigurationElementContent(ConfigurationElementContent aContent) {
        // Attributes parsed from earlier content are not reset here; getAttributes only reparses
        // when attributes is null.
        content = aContent;
    }
    
    /**
     * Fills the attributes of this element from the XML of the loaded content.
     * A missing content or XML is not treated as an error.
     */
    private void loadConfigurationElementModel() {
        if (content != null) {
            String xmlContent = content.getXmlContent();
            if (xmlContent != null) {
	            XmlConfigurationElementContentReader reader = new XmlConfigurationElementContentReader();
	            // If the reader leaves attributes null, getAttributes substitutes an empty list
	            // afterwards.
	            reader.fillConfigurationElement(this, xmlContent);
            }
        }
    }
    
    
    public synchronized Collection<Attribute> getAttributes() {
    	// loadContent always leaves attributes non-null. The null check below therefore only
    	// triggers when content was already present, for example after
    	// setConfigurationElementContent on a fresh element; the model is then parsed from that
    	// content.
    	if(content == null) {
    		loadContent();
    	}
    	if(attributes == null) {
    		loadConfigurationElementModel();
    		if(attributes == null) {
    			attributes = new ArrayList<Attribute>();
    		}
    	}
    	return attributes;
	}
	
    public void setAttributes(Collection<Attribute> value) {
    	attributes = value;
	}

    // -------------------------------------------------------------------------
    // Start: IDunesObjectContentHolder interface
    // -------------------------------------------------------------------------

	public IDunesObjectContent getDunesObjectContent() {
		return getConfigurationElementContent();
	}

	public void loadContent(IObjectFactory factory) {
    	// The factory is only consulted while content is null. A failed fetch is swallowed, and
    	// the element ends up with an empty attribute list rather than null.
    	if(content == null) {
			try {
				content = ((IConfigurationElementFactory) factory)
						.getConfigurationElementContent(this);
				if (content != null) {
					loadConfigurationElementModel();
				}
			} catch (Exception ex) {
				IgnoredException.ignore(ex);
			}
    	}
    	if(attributes == null) {     	
    		attributes = new ArrayList<Attribute>();
    	}
    }

	public void setDunesObjectContent(IDunesObjectContent content) {
		setConfigurationElementContent((ConfigurationElementContent) content);
	}

    // -------------------------------------------------------------------------
    // Start: IVersionable interface
    // -------------------------------------------------------------------------

    
    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        version = value;
    }

    public String getPackageableId() {
        return getId();
    }

    public String getVersionContent() {
        return getConfigurationElementContent().getXmlContent();
    }

    public VersionHistory getVersionHistory() {
        loadVersionHistory(getFactory());
        return versionHistory;
    }

    public void setVersionHistory(VersionHistory value) {
        versionHistory = value;
        if (value != null) {
            versionHistory.setDunesObjectId(getId());
        }
        // Marking the history loaded even for a null value stops loadVersionHistory from querying
        // the factory afterwards.
        this.versionHistoryLoaded = true;
    }

    public void loadVersionHistory(IObjectFactory factory) {
        if (!versionHistoryLoaded) {
            try {
                versionHistory = ((IDunesObjectFactory) factory).getVersionHistory(getId());
                // The flag is set only after a successful fetch, so a failed fetch is retried on
                // the next call.
                this.versionHistoryLoaded = true;
            } catch (Exception ex) {
                IgnoredException.ignore(ex);
            }
        }
    }
    
    // -------------------------------------------------------------------------
    // Start: Invalidate Section 
    // -------------------------------------------------------------------------
    
    public void invalidate() {
    	super.invalidate();
    	attributes = null;
    	content = null;
    	category = null;
    	if (versionHistory != null) {
			// The history is invalidated before the reference is dropped, so holders of the old
			// history also see it invalidated.
			versionHistory.invalidate();
		}
        versionHistory = null;
        versionHistoryLoaded = false;
        categoryPath = null;
    }
    
    public String getDunesObjectName() {
        return "ConfigurationElement";
    }

    public void saveContent() throws RemoteException, DunesServerException {
        XmlModelWriter writer = new XmlConfigurationElementContentWriter(true);
        // getConfigurationElementContent loads content first if needed, so the content passed to
        // the factory below is the object that just received the XML.
        String xmlString = writer.writeAsXml(this);
        getConfigurationElementContent().setXmlContent(xmlString);
        ((IConfigurationElementFactory) getFactory()).updateConfigurationElementWithContent(this, content);
    }

    public void loadContent() {
        loadContent(getFactory());
    }
    
    public void initContent() {
    	 // The pseudo id comes from a random UUID. Attributes are left untouched, so they are
    	 // parsed from whatever XML is set next.
    	 content = new ConfigurationElementContent(getFactory(), "pseudo:" + UUID.randomUUID().toString());
    	 content.setXmlContent(null);        
    }

	public boolean checkDuplicateAttributeName(IParameter original,
			String newName) {
    	for(IParameter param : getAttributes()) {
    		// The comparison uses identity, so the parameter being renamed is skipped. With
    		// attributes a and b, renaming a to b returns false, while renaming a to a returns
    		// true.
    		if(param != original) {
	    		if(param.getName().equals(newName)) {
	    			return false;
	    		}
    		}
    	}
    	return true;
	}
	
    public Attribute getAttributeWithKey(String key) {
    	// A linear scan returns the first attribute whose name matches, or null.
    	for(Attribute param : getAttributes()) {
    		if(param.getName().equals(key)) {
    			return param;
    		}
    	}
    	return null;
    }
    
    public Object get(String key) throws ConvertorException {
    	Attribute att = getAttributeWithKey(key);
    	if(att != null) {
        	// The value is converted in Remote convertor mode. A null result can mean either a
        	// missing key or a value that converts to null.
        	return att.fetchValue(getFactory(), new ConvertorContext(ConvertorContext.Mode.Remote));
    	} else {
    		return null;
    	}
	}

	public synchronized String getCategoryPath() {
		if (categoryPath == null) {
			// The cached path is cleared by setConfigurationElementCategory and invalidate.
			categoryPath = ConfigurationElementHelper.getCategroyPath(this);
		}
		return categoryPath;
	}
	
    public IAccessRightsOwner getAccessRightsParent() {
		return getConfigurationElementCategory();
	}

	public ModelObjectHandle getParentObjectHandle() {
		// The handle is built from the stored id alone, without loading the category.
		return new ModelObjectHandle("ConfigurationElementCategory", getConfigurationElementCategoryId());
	}

	
}
