/*
 * Bundles a set of change events with a total count and the timestamp of the latest change. All
 * three values are fixed at construction, and totalCount is stored as given rather than derived
 * from the records.
 */
package com.vmware.o11n.model.changelog;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

/**
 * Multiple detailed model changes
 */
public class ChangeLog implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    private final int totalCount;
    private final Collection<ChangeEvent> records;
    private final long latestChange;

    public ChangeLog(int totalCount, Collection<ChangeEvent> records, long latestChange)
    {
        this.totalCount = totalCount;
        // Wrapped read-only so callers of getRecords cannot add or remove events. A null
        // collection throws NullPointerException here.
        this.records = Collections.unmodifiableCollection(records);
        this.latestChange = latestChange;
    }

    public Collection<ChangeEvent> getRecords()
    {
        return records;
    }

    public long getLatestChange()
    {
        return latestChange;
    }
    
    public int getTotalCount()
    {
        return totalCount;
    }

}
