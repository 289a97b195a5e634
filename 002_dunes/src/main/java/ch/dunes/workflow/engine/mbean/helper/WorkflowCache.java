/*
 * Caches attribute values in two maps, both keyed by attribute name, with the argument's scope
 * choosing the map. LOCAL goes to one map and any other scope to the other, so a local and a token
 * attribute with the same name never overwrite each other.
 */
package ch.dunes.workflow.engine.mbean.helper;

import ch.dunes.model.IArgument;

import java.util.HashMap;
import java.util.Map;

public class WorkflowCache {
    private Map<String, Object> localAttributeValues;
    private Map<String, Object> tokenAttributeValues;

    /**
     * Default constructor
     */
    public WorkflowCache() {
        localAttributeValues = new HashMap<String, Object>();
        tokenAttributeValues = new HashMap<String, Object>();
    }

    public Object get(IArgument att) {
        // Calling equals on the scope means an argument with a null scope throws
        // NullPointerException. A null return means either no entry or a stored null value.
        if (att.getScope().equals(IArgument.Scope.LOCAL)) {
            return localAttributeValues.get(att.getName());
        } else {
            return tokenAttributeValues.get(att.getName());
        }
    }

    public void put(IArgument att, Object value) {
        if (att.getScope().equals(IArgument.Scope.LOCAL)) {
            localAttributeValues.put(att.getName(), value);
        } else {
            tokenAttributeValues.put(att.getName(), value);
        }
    }

    public void clear() {
        localAttributeValues.clear();
        tokenAttributeValues.clear();
    }

}
