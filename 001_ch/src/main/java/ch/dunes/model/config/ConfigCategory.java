/*
 * A configuration category: a named group of config items. The item list is fetched lazily from
 * the object's factory and cached until invalidate clears it. Loading the list also points each
 * item back at this category.
 */
package ch.dunes.model.config;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.DunesObject;

import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigCategory extends DunesObject {

    protected static final Logger log = LoggerFactory.getLogger(ConfigCategory.class);

    private static final long serialVersionUID = 1L;

    /* Default categories */
    public static final String CATEGORY_LICENSE_NAME = "LICENSE";
    /**
     * IDs of the built-in license and info categories, paired with the names declared beside them.
     */
    public static final String CATEGORY_LICENSE_ID = "cat_lic";
    public static final String CATEGORY_INFO_NAME = "INFO";
    public static final String CATEGORY_INFO_ID = "cat_info";

    public String name;

    public String description;

    /**
     * Lazy cache filled by getConfigItems; it is transient, so it is reloaded after
     * deserialization.
     */
    private transient Collection<?> configItems;

    public ConfigCategory(String anId) {
        super(anId);
    }

    public ConfigCategory(IObjectFactory aFactory, String anId) {
        super(aFactory, anId);
    }

    @Override
	public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public Collection<?> getConfigItems() {
        if (this.configItems == null) {
            try {
                // The factory must be an IConfigFactory; otherwise the cast fails and the failure
                // is swallowed below.
                this.configItems = ((IConfigFactory) this.getFactory()).getConfigItems(this);
                for (Iterator<?> iter = this.configItems.iterator(); iter.hasNext();) {
                    ConfigItem configItem = (ConfigItem) iter.next();
                    // Sets the back-reference so an item need not ask the factory for its
                    // category.
                    configItem.setConfigCategory(this);
                }
            } catch (Exception ex) {
                // Any failure is swallowed, such as an element that is not a ConfigItem. The cache
                // may stay null, and is then retried on the next call, or it may hold a partly
                // linked list.
                IgnoredException.ignore(ex);
            }
        }
        return this.configItems;
    }

    @Override
	public synchronized void invalidate() {
        // The next getConfigItems reloads the list from the factory.
        this.configItems = null;
    }

	@Override
	public String getDunesObjectName() {
		return "ConfigCategory";
	}

}
