package ch.dunes.model.sdk;

import ch.dunes.model.URIGenerator;
import ch.dunes.util.StringUtil;
import ch.dunes.util.URI;

import java.io.Serializable;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents what is found by a finder
 * Finders can (if needed) create only one instance of this class
 * for each object they find
 */

public class FinderResult implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final Logger log = LoggerFactory.getLogger(FinderResult.class);

    public static final String DUNES_ID_PROPERTY = "dunesId";

    private String type;

    private String id;

    /**
     * Holds the "dunesId" entry kept equal to id by the constructor and by setId.
     */
    private Properties properties = new Properties();

    public FinderResult(String type, String id) {
        this.type = type;
        this.id = id;
        // Properties rejects null values, so a null id removes the entry instead of storing it.
        if (id != null) {
            properties.put(DUNES_ID_PROPERTY, id);
        } else {
            properties.remove(DUNES_ID_PROPERTY);
        }
    }

    /**
     * @see FinderResult#setId(String)
     */
    public String getId() {
        return id;
    }

    /**
     * set object id. Also sets "dunesId" property.
     * Note: dunesId property is synchronized with object id on every setId call.
     * In case user needs to have "incorrect" dunesId (which doesn't relate to current
     * object id), he/she can set/override it by put() method.
     * @param id object id
     */
    public synchronized void setId(String id) {
        // The field and the "dunesId" property change together under the lock; a later put() call
        // can still overwrite the property.
        this.id = id;
        if (id != null) {
            properties.put(DUNES_ID_PROPERTY, id);
        } else {
            properties.remove(DUNES_ID_PROPERTY);
        }
    }
    /**
     * @see FinderResult#setType(String)
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Return the Properties of the object.
     * <br>Consider to use the put and get methods.
     *
     * @see FinderResult#put(String, String)
     * @see FinderResult#get(String)
     */
    public Properties getProperties() {
        // Returns the live object, so changes made through it also change this result, including
        // "dunesId".
        return properties;
    }

    /**
     * Get a Property
     *
     * @param k Name of the property to return
     * @return Value of the property
     * @see FinderResult#put(String key, String value)
     */
    public String get(String k) {
        return properties.getProperty(k);
    }

    /**
     * Set a Property
     *
     * @param key   Name of the property
     * @param value Value of the property
     * @see FinderResult#get(String key)
     */
    public void put(String key, String value) {
        properties.setProperty(key, value);
    }

    public URI getUri() {
        // Built from the type and id fields, never from the "dunesId" property.
        return URIGenerator.toUri(this.getType(), this.getId());
    }

    /**
     * dunesId = type + '/' + id
     *
     * @return dunesId
     */
    public String getDunesId() {
        return toDunesId(this.getType(), this.getId());
    }

    static public String toDunesId(String type, String id) {
        // Null parts are written as "null", for example type "VM" with a null id gives "VM/null".
        return type + "/" + id;
    }

    /**
     * get a String that can bedirectly provided to the user
     *
     * @return something userfriedly
     */
    public String getDisplayName() {
        // The display name falls back from "displayName" to "name" to the id in title case.
        String name = this.get("displayName");
        if (name == null) {
            name = this.get("name");
        }
        if (name == null) {
            name = StringUtil.toTitleCase(getId());
        }
        return name;
    }

    /**
     * Equality compares type and id only; hashCode is derived from the same values, so equal
     * results land in the same hash bucket.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (this == obj) return true;
        if (!(obj instanceof FinderResult))
            return false;
        return this.getDunesId().equals(((FinderResult) obj).getDunesId());
    }

    @Override
    public int hashCode() {
        return this.getDunesId().hashCode();
    }

    @Override
    public String toString() {
        return String.format("<%s @id='%s' @name='%s' >",
                getClass().getSimpleName(),
                getDunesId(),
                getDisplayName()
        );
    }
}
