/*
 * Lazily creates and caches one object per instance on the first getInstance call, and a private
 * sentinel lets a null result from create be cached too.
 */
package ch.dunes.scripting.common;

public abstract class DeferredScriptingSingleton {

    private static final Object UNINITIALIZED = new Object();

    private Object instance = UNINITIALIZED;

    public Object getInstance() {
        if (instance == UNINITIALIZED) {
            instance = create();
        }
        return instance;
    }

    public abstract Object create();

}
