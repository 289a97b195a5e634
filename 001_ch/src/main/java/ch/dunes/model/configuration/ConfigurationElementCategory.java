/*
 * Represents one folder in a tree of configuration element categories. Child elements, child
 * categories and the parent category are fetched lazily from the factory, which is cast to
 * IConfigurationElementFactory. Each loaded child is linked back to this category, so it can
 * resolve its parent without another factory call. getFullName and getPath walk up the parent
 * folders to build readable names. The generic DunesCategory hooks delegate to the specific
 * getters, and invalidate drops all three caches.
 */
package ch.dunes.model.configuration;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IFolder;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.dunes.DunesCategory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.util.StringUtil;

import java.util.Collection;
import java.util.Iterator;

public class ConfigurationElementCategory extends DunesCategory<ConfigurationElementCategory> implements IFolder {

	private static final long serialVersionUID = 1L;

	/** Contains the name of the category */
	public String name;
	
	/** Contains the id of the parent category */
	public String parentCategoryId;
	
	/** Contains the description of the category */
	public String description;

	/** Contains the sub items */
	private transient Collection<ConfigurationElement> configurationElements;
	
	/** Contains the sub-categories */
	private transient Collection<ConfigurationElementCategory> categories;
	
	// ---------------------------------------------------------------
	// some helper which are not stored in the database
	
	/** Contains the parent category */
	private transient ConfigurationElementCategory parentCategory;
	
	// ------------------------------------------------------
	
	/**
	 * Creates a new ConfigurationElementCategory.
	 */
	public ConfigurationElementCategory(String anId) {
		super(anId);
	}
	
	public ConfigurationElementCategory(IObjectFactory aFactory, String anId) {
		super(aFactory, anId);
	}

	/**
	 * Gets the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the name
	 */
	public void setName(String value) {
		this.name = StringUtil.truncate(value, 100);
	}
	
	/**
	 * Gets the description
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Sets the description
	 */
	public void setDescription(String value) {
		this.description = StringUtil.truncate(value, 1024);
	}

	public Collection<ConfigurationElement> getConfigurationElements() {
		// If the factory call throws before the field is assigned, null is returned and the next
		// call retries.
		if (configurationElements == null) {
			try {
				configurationElements = ((IConfigurationElementFactory) getFactory())
                        .getConfigurationElements(this);
				Iterator<ConfigurationElement> iter = configurationElements.iterator();
				while (iter.hasNext()) {
					ConfigurationElement elt = iter.next();
					// Setting the category also overwrites the element's categoryId and clears its
					// cached path.
					elt.setConfigurationElementCategory(this);
				}
			} catch (Exception e) {
				IgnoredException.ignore(e);
			}
		}
		return configurationElements;
	}


	public String getParentConfigurationElementCategoryId() {
		return parentCategoryId;
	}

	public void setParentConfigurationElementCategoryId(String value) {
		this.parentCategoryId = value;
	}

	/**
	 * Retrieves the parent category that this category belongs to.
	 * 
	 * @return	  The parent category.
	 */
	public ConfigurationElementCategory getParentConfigurationElementCategory() {
		// A null result is not cached, so for a root category every call asks the factory again.
		if (parentCategory == null) {
			try {
				parentCategory =  ((IConfigurationElementFactory) getFactory()).getParentConfigurationElementCategory(this);
			} catch (Exception ex) {	
				IgnoredException.ignore(ex);
			}
		}
		return parentCategory;
	}

	public void setParentConfigurationElementCategory(ConfigurationElementCategory value) {
		this.parentCategory = value;
		// Unlike ConfigurationElement, a null parent here also clears the stored id.
		if (value != null) {
			this.parentCategoryId = value.getId();
		} else {
			this.parentCategoryId = null;
		}
	}

	public Collection<ConfigurationElementCategory> getConfigurationElementCategorys() {
		if (categories == null) {
			try {
				categories = ((IConfigurationElementFactory) getFactory())
						.getConfigurationElementCategorys(this);
				Iterator<ConfigurationElementCategory> iter = categories.iterator();
				while (iter.hasNext()) {
					ConfigurationElementCategory cat = iter.next();
					// Back-links each subcategory so its parent lookup uses this instance rather
					// than a new fetch.
					cat.setParentConfigurationElementCategory(this);
				}
			} catch (Exception e) {
				IgnoredException.ignore(e);
			}
		}
		return categories;
	}
	
    public IFolder getParentFolder() {
		return getParentConfigurationElementCategory();
	}
	
	public String getFullName() {
		String fullName = this.getName();		
		// Each iteration prepends the next ancestor. For root A, child B and this category C, the
		// loop gives "B / C" and then "A / B / C".
		for (IFolder folder = this.getParentFolder(); folder != null;
				folder = folder.getParentFolder()) {
			fullName = folder.getName() + " / " + fullName;
		}
		return fullName;
	}
    
    // -------------------------------------------------------------------------
    // Start: Invalidate Section 
    // -------------------------------------------------------------------------
    
    public void invalidate() {
    	super.invalidate();
    	configurationElements = null;
		categories = null;
		parentCategory = null;
    }

    public String getDunesObjectName() {
        return "ConfigurationElementCategory";
    }

    public String getPath() {
        String fullName = this.getName();
        // Same walk as getFullName but joined with "/" and no spaces, so the chain A, B, C gives
        // "A/B/C". This is the form that
        // ConfigurationElementHelper.getConfigurationElementCategoryForPath splits.
        for (IFolder folder = this.getParentFolder(); folder != null; folder = folder.getParentFolder()) {
            fullName = folder.getName() + "/" + fullName;
        }
        return fullName;
    }

    @Override
    public IAccessRightsOwner getAccessRightsParent() {
        // Access rights come from the parent category when there is one. Only a root category
        // falls back to the inherited parent.
        if (getParentConfigurationElementCategory() != null) {
            return getParentConfigurationElementCategory();
        } else {
            return super.getAccessRightsParent();
        }
    }

    public ModelObjectHandle getParentObjectHandle() {
        // Uses the stored parent id, so no parent object is loaded. A null id falls back to the
        // inherited handle.
        if (getParentConfigurationElementCategoryId() != null) {
            return new ModelObjectHandle("ConfigurationElementCategory", getParentConfigurationElementCategoryId());
        } else {
            return super.getParentObjectHandle();
        }
    }

	@Override
	public Collection<? extends DunesObject> getObjects() {
		return getConfigurationElements();
	}

	@Override
	public Collection<ConfigurationElementCategory> getSubcategories() {
		return getConfigurationElementCategorys();
	}

	@Override
	public void setParent(ConfigurationElementCategory parent) {
		setParentConfigurationElementCategory(parent);
	}

}
