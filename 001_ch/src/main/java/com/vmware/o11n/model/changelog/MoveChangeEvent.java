package com.vmware.o11n.model.changelog;

import java.util.HashMap;
import java.util.Map;

/**
 * Convenience change event for data model move events. Supplies old and new parent in its properties.
 */
public class MoveChangeEvent extends ChangeEvent
{
    private static final long serialVersionUID = 8331171222022351255L;

    public MoveChangeEvent(String objectUri, String oldParentId, String newParentId)
    {
        // The helper is static because it must run before the super constructor. Both keys are
        // always present, even when a parent id is null.
        super(ChangeEvent.Type.move, objectUri, createProperties(oldParentId, newParentId));
    }

    private static Map<String, String> createProperties(String oldParentId, String newParentId)
    {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("oldParent", oldParentId);
        properties.put("newParent", newParentId);
        return properties;
    }
}
