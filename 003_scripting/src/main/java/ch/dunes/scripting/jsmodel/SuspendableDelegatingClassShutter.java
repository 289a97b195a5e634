package ch.dunes.scripting.jsmodel;

import org.mozilla.javascript.ClassShutter;

/**
 * This extension allows us to suspend the globally installed class shutter on demand.
 * 
 */
public class SuspendableDelegatingClassShutter implements ClassShutter {
    private final ClassShutter delegate;
    /**
     * Not synchronized; the flag is meant to be toggled by the thread that owns the context.
     */
    private boolean suspended;
    
    /**
     * Creates a new <code>SuspendableDelegatingClassShutter</code>.
     * 
     * @param delegate the real class shutter, not <code>null</code>
     * @throws IllegalArgumentException if <code>delegate</code> is <code>null</code>
     */
    public SuspendableDelegatingClassShutter(ClassShutter delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate cannot be null");
        }
        
        this.suspended = false;
        this.delegate = delegate;
    }
    
    public boolean isSuspended() {
        return suspended;
    }
    
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    // when suspended every class is visible, otherwise the delegate decides
    @Override
    public boolean visibleToScripts(String fullClassName) {
        // While suspended, every class is visible to scripts, so callers must set the flag back
        // once the privileged section ends.
        if (suspended) {
            return true;
        }

        return delegate.visibleToScripts(fullClassName);
    }
}
