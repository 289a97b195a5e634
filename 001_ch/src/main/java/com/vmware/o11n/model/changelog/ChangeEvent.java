/*
 * Holds one model change: a change type, the URI of the changed object, and an optional string map
 * of extra properties such as a parent id. Constructors that take an int go through
 * Type.valueOf(int), so numeric codes map back to enum constants. getType returns that numeric
 * code and getTypeName returns the constant name.
 */
package com.vmware.o11n.model.changelog;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Detailed model change events.
 */
public class ChangeEvent implements Serializable
{
    public static final String OBJECT_DECLARED_PLUGIN_TYPES = "__plugin__declared_types__";

    private static final long serialVersionUID = 1L;

    /**
     * Change types
     */
    public static enum Type
    {
        create(0), move(1), update(2), delete(3);

        /**
         * Numeric form of the type, returned by getType: create 0, move 1, update 2, delete 3.
         */
        public final int code;

        private Type(int code)
        {
            this.code = code;
        }

        public static Type valueOf(int type)
        {
            if (type == 0)
                return create;
            if (type == 1)
                return move;
            if (type == 2)
                return update;
            if (type == 3)
                return delete;
            // Any code outside 0 to 3, for example 7 or -1, falls back to update instead of
            // failing.
            return update;
        }
    }

    private final Type type;
    private final String objectUri;
    private Map<String, String> properties;

    public ChangeEvent(int type, String objectUri)
    {
        this(Type.valueOf(type), objectUri);
    }

    public ChangeEvent(Type type, String objectUri)
    {
        this(type, objectUri, (String) null);
    }

    public ChangeEvent(Type type, String objectUri, String parent)
    {
        this.objectUri = objectUri;
        this.type = type;

        // With a parent, properties holds a single "parent" entry. Without one it stays null, so
        // getProperty and getAllProperties then return null.
        if (parent != null)
        {
            properties = new HashMap<String, String>();
            properties.put("parent", parent);
        }
        else
        {
            properties = null;
        }
    }

    public ChangeEvent(int type, String objectUri, Map<String, String> properties)
    {
        this.objectUri = objectUri;
        this.type = Type.valueOf(type);
        // The given map is kept as the same reference, not copied, so later changes by the caller
        // show through getProperty and getAllProperties.
        this.properties = properties;
    }

    public ChangeEvent(Type type, String objectUri, Map<String, String> properties)
    {
        this.objectUri = objectUri;
        this.type = type;
        this.properties = properties;
    }

    public String getProperty(String property)
    {
        if (properties != null)
        {
            return properties.get(property);
        }
        return null;
    }

    public String getObjectUri()
    {
        return objectUri;
    }

    public int getType()
    {
        return type.code;
    }

    public String getTypeName()
    {
        return type.name();
    }

    public Map<String, String> getAllProperties()
    {
        if (properties != null)
        {
            // Read-only view over the same map, so callers cannot alter the event's properties
            // through it.
            return Collections.unmodifiableMap(properties);
        }
        return null;
    }
}
