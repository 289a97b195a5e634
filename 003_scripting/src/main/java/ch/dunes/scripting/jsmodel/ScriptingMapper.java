/*
 * Contract for putting script definitions, types, singletons and contributed objects into a Rhino
 * scope, removing them again, wrapping model objects for a scope, and loading or unloading the
 * mapper.
 */
package ch.dunes.scripting.jsmodel;

import org.mozilla.javascript.Scriptable;

public interface ScriptingMapper {

    public void defineInScope(Scriptable scope);

    public void defineTypesInScope(Scriptable scope);

    public void undefineInScope(Scriptable scope);

    public Scriptable wrapObjectInScope(Scriptable scope, Object modelObject);

    public void loadMapper();

    public void unloadMapper();

    public void defineSingletonsInScope(Scriptable scope);

    public void defineContributedObjectsInScope(Scriptable scope);
}
