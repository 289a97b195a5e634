/*
 * A single configuration entry holding a name, a string value, a type code and its category ID.
 * The category object is loaded lazily from the factory and cached. Setting the category also
 * updates the stored ID, while invalidate drops only the cached object.
 */
package ch.dunes.model.config;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.DunesObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigItem extends DunesObject {

    protected static final Logger log = LoggerFactory.getLogger(ConfigItem.class);

    private static final long serialVersionUID = 1L;

    /* Default items */
    public static final String ITEM_LICENSEKEY_ID = "item_lic_key";
    /**
     * IDs and display names of the built-in license key, customer name and database version items.
     */
    public static final String ITEM_LICENSEKEY_NAME = "LICENSE KEY";

    public static final String ITEM_LICENSECUSTOMERNAME_ID = "item_lic_customername";
    public static final String ITEM_LICENSECUSTOMERNAME_NAME = "LICENSE CUSTOMER NAME";

    public static final String ITEM_DBVERSION_ID = "item_db_version";
    public static final String ITEM_DBVERSION_NAME = "DATABASE VERSION";

    /* DATA TYPES */
    public static final int TYPE_STRING = 0;
    /**
     * Codes for the type field, from 0 to 8; value stays a String whatever the code.
     */
    public static final int TYPE_SECURESTRING = 1;
    public static final int TYPE_DATE = 2;
    public static final int TYPE_LONG = 3;
    public static final int TYPE_DOUBLE = 4;
    public static final int TYPE_IPADDRESS = 5;
    public static final int TYPE_MACADDRESS = 6;
    public static final int TYPE_BOOLEAN = 7;
    public static final int TYPE_ENUM = 8;

    /**
     * Kept in step with the category object by setConfigCategory, and survives invalidate.
     */
    public String configCategoryId;

    public String name;

    public String value;

    /**
     * One of the TYPE_ codes; setType does not check it.
     */
    public int type;

    /**
     * Transient cache, refilled by getConfigCategory after deserialization or invalidate.
     */
    private transient ConfigCategory configCategory;

    public ConfigItem(String anId) {
        super(anId);
    }

    public ConfigItem(IObjectFactory aFactory, String anId) {
        super(aFactory, anId);
    }

    @Override
	public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public void setType(int value) {
        this.type = value;
    }

    public String getConfigCategoryId() {
        return configCategoryId;
    }

    public void setConfigCategoryId(String value) {
        this.configCategoryId = value;
    }

    public ConfigCategory getConfigCategory() {
        if (this.configCategory == null) {
            try {
                // Needs the factory to be an IConfigFactory. Any failure is swallowed, the method
                // returns null, and the lookup is retried on the next call.
                this.configCategory = ((IConfigFactory) this.getFactory()).getConfigCategory(this);
            } catch (Exception ex) {
                IgnoredException.ignore(ex);
            }
        }
        return this.configCategory;
    }

    public void setConfigCategory(ConfigCategory value) {
		this.configCategory = value;
        // A null category clears the cached object but leaves configCategoryId as it was.
        if (value != null) {
            this.configCategoryId = value.getId();
        }
    }

    @Override
	public synchronized void invalidate() {
        // Only the object is dropped; configCategoryId is kept, so a reload can find the category
        // again.
        this.configCategory = null;
    }

	@Override
	public String getDunesObjectName() {
		return "ConfigItem";
	}

}
