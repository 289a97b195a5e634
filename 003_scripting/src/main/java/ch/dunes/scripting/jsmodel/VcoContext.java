package ch.dunes.scripting.jsmodel;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * This extension allows us work with a suspendable "class shutter" from "outside" of Rhino.
 * 
 */
public class VcoContext extends Context {
    private SuspendableDelegatingClassShutter delegatingClassShutter;
    
    /**
     * Creates a new <code>VcoContext</code>.
     * 
     * @param factory the factory used to create this <code>VcoContext</code>
     */
    public VcoContext(ContextFactory factory) {
        super(factory);
    }
    
    public void setDelegatingClassShutter(SuspendableDelegatingClassShutter delegatingClassShutter) {
        // The shutter is installed on Rhino first and only then remembered, so a failure from
        // setClassShutter leaves no stale reference. Rhino allows a class shutter to be set only
        // once per context.
        setClassShutter(delegatingClassShutter);
        this.delegatingClassShutter = delegatingClassShutter;
    }

    public void setClassShuttingSuspended(boolean suspended) {
        // Does nothing if no delegating shutter was installed on this context.
        if (delegatingClassShutter != null) {
            delegatingClassShutter.setSuspended(suspended);
        }
    }
}
