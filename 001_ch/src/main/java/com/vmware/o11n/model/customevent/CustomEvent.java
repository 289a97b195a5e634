/*
 * Carries one event's source, key, tenant and string properties, plus a sequence id that the
 * constructor leaves at zero until setSeqId assigns it.
 */
package com.vmware.o11n.model.customevent;

import java.util.Collections;
import java.util.Map;

public class CustomEvent {
    private String source;
    private String eventKey;
    private long seqId;
    private Map<String, String> properties;
    private String tenantId;

    public CustomEvent(String source, String eventKey, Map<String, String> properties, String tenantId) {
        this.source = source;
        this.eventKey = eventKey;
        // The caller's map is kept by reference, so later changes the caller makes to it show
        // through getAllProperties.
        this.properties = properties;
        this.tenantId = tenantId;
    }

    public String getEventKey() {
        return eventKey;
    }
    public String getSource() { return source; }
    public long getSeqId() {
        return seqId;
    }
    public void setSeqId(long seqId) {
        this.seqId = seqId;
    }
    public String getTenantId() {
        return tenantId;
    }
    /**
     * Returns a read-only view, so callers cannot write through it, or null when the event was
     * built with null properties.
     */
    public Map<String, String> getAllProperties() {
        if (properties != null) {
            return Collections.unmodifiableMap(properties);
        } else {
            return null;
        }
    }
}
