/*
 * Tracks whether a lazily loaded relation holds current data: subclasses call markLoaded after
 * storing a value, invalidate clears the flag, and assertLoaded throws when read beforehand.
 */
package ch.dunes.model;

import java.io.Serializable;

public abstract class ModelObjectRelation<T> implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a deserialized relation starts unloaded and must be reloaded.
     */
    private transient boolean upToDate;

    public synchronized boolean isLoaded()
    {
        return upToDate;
    }

    public synchronized void invalidate()
    {
        upToDate = false;
    }

    protected void markLoaded()
    {
        upToDate = true;
    }

    public synchronized boolean needLoading()
    {
        return !upToDate;
    }

    public void assertLoaded()
    {
        if (!upToDate)
            throw new RuntimeException("ModelObjectRelation, not loaded when accessing ( get() )");
    }
}
