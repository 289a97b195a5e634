package ch.dunes.scripting.server.script;

import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.scripting.jsmodel.Definitions;
import ch.dunes.scripting.jsmodel.ScriptingMapper;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps server-side script objects into a Rhino scope: registers the ActionModule host class and
 * wraps ScriptModuleCategory values as "Module" objects.
 */
public class ServerScriptMapper implements ScriptingMapper {

    protected Logger log = LoggerFactory.getLogger(getClass());

    public void defineTypesInScope(Scriptable scope) {
        // Type definition and scope definition are the same step here, so both entry points
        // register ActionModule.
        defineInScope(scope);
    }

    public void defineInScope(Scriptable scope) {
        try {
            // Failure is only logged, so the scope is left without ActionModule rather than
            // aborting the mapper load.
            ScriptableObject.defineClass(scope, ActionModule.class, true);
        } catch (Exception e) {
            log.error("Action Module cannot be defined !");
        }
    }

    public void undefineInScope(Scriptable scope) {
        // Nothing todo
    }

    /**
     * Convert the given object to its scriptable wrapped version
     *
     * @param scope
     * @param source
     * @return a new scriptable object or <code>null</code> if no convertion is
     * needed.
     */
    public Scriptable wrapObjectInScope(Scriptable scope, Object source) {

        if (source instanceof ScriptModuleCategory) {
            // The factory is passed alongside the category so the Module constructor receives both
            // as its arguments.
            return Definitions.createNewScriptableObject(scope, "Module", new Object[]{source, ((ScriptModuleCategory) source).getFactory()});
        }

        // Null tells the caller this mapper does not wrap the object.
        return null;
    }

    /**
     * called when the mapper is loaded
     */
    public void loadMapper() {
        log.info("Initialize Server Scripting Objects");
    }

    /**
    * called when the mapper is unloaded
    */
    public void unloadMapper() {
        log.info("Un-Initialize Server Scripting Objects");
    }

    public void defineSingletonsInScope(Scriptable scope) {
    }

    public void defineContributedObjectsInScope(Scriptable scope) {
    }

}
