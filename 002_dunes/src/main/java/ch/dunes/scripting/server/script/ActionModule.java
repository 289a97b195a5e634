package ch.dunes.scripting.server.script;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.scripting.jsmodel.Definitions;

import java.util.Collection;
import java.util.Iterator;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Script object "Module". Reading an unknown property resolves an action of the named module
 * category into a callable DynamicFunction.
 */
public class ActionModule extends ScriptableObject {
    private static final long serialVersionUID = 1L;
    public static final String JS_NAME = "Module";
    protected Logger log = LoggerFactory.getLogger(getClass());
    private String moduleName;
    private IVSOFactory factory;

    static {
        // Runs once at class load so that values of this type convert to and from URIs through
        // ActionModuleConvertor.
        TypeConverter.getSharedConverter().registerTypeMapping(new TypeConverter.Finder(JS_NAME), ActionModule.class);
        TypeConverter.getSharedConverter().registerConvertor(JS_NAME, ActionModuleConvertor.class);
    }
    
    /**
     * Called by javascript with one or no argument.
     * Without a module name, the name of the enclosing action module is used.
     * The second argument is the model factory
     *
     * @param moduleName
     * @param factory
     */
    public void jsConstructor(Object moduleName, Object factory) {
        // Accepts a category, any other object by its toString, or nothing to take the enclosing
        // module's name. A non-null factory that is not an IVSOFactory fails the cast.
        if (moduleName instanceof ScriptModuleCategory) {
            this.moduleName = ((ScriptModuleCategory) moduleName).getName();
        } else if (moduleName == null || moduleName instanceof Undefined) {
            // The parent scope may not be set yet, leaving the name null; getScriptModuleCategory
            // retries the lookup later.
            this.moduleName = getActionModuleInParentScope();
        } else {
            this.moduleName = moduleName.toString();
        }
        this.factory = (IVSOFactory) factory;
    }
    
    public String getClassName() {
        return JS_NAME;
    }

    public String toString() {
        return JS_NAME +" :"+moduleName;
    }
    
    /**
     * 
     * @return null whether factory is not yet defined
     */
    protected IVSOFactory getFactory() {
        return factory;
    }

    /**
     * return the instance of ScriptModuleCategory for the actual action module
     * @return an instance of the ScriptModuleCategory, or null
     */
    protected ScriptModuleCategory getScriptModuleCategory() {
        String nameToSearch = moduleName;
        if (nameToSearch == null) {
            nameToSearch = getActionModuleInParentScope();
        }
        if (nameToSearch == null) {
            return null;
        }
        try {
            // A null factory or a failed lookup is logged and gives null.
            return getFactory().getScriptModuleCategoryForName( nameToSearch );
        } catch (Exception e) {
            log.warn("Unable to get module (ScriptModuleCategory)", e);
            return null;
        }
    }

    /**
     * Must try to search if there is an existing parent scope that is an actionModule, and get
     * its name.
     *
     * @return name of action module, or null
     */
    private String getActionModuleInParentScope() {
        Scriptable scope = this.getParentScope();
        // The nearest enclosing ActionModule wins, even when its own name is null.
        while ( scope != null ) {
            if ( scope instanceof ActionModule ) {
                return ((ActionModule)scope).moduleName;
            }
            scope = scope.getParentScope();
        }
        return null;
    }

    /**
     *
     * @param category in which we search
     * @param value search string
     * @return a script module instance for the given value, or null for not found
     */
    static protected ScriptModule findScriptModuleNamed(ScriptModuleCategory category, String value) {
        Collection<?> list = category.getScriptModules();
        for (Iterator<?> iter = list.iterator(); iter.hasNext();) {
            ScriptModule sm = (ScriptModule) iter.next();

            // The match is exact and case-sensitive, and the first match wins.
            if (sm.getName().equals(value)) {
                return sm;
            }
        }
        return null;
    }

    public Object get(String name, Scriptable start) {
        // "name", "description" and "actionDescriptions" shadow any action with those names. They
        // need a resolvable category or fail with NullPointerException.
        if ("name".equals(name)) {
            return getScriptModuleCategory().getName();
        }
        if ("description".equals(name)) {
            return getScriptModuleCategory().getDescription();
        }
        if ("actionDescriptions".equals(name)) {
            return getAllActions();
        }
        // Any other name is looked up as an action. On failure a warning is logged and the result
        // falls back to super.get.
        if ( getFactory() != null ) {
            Object df = null;
            ScriptModuleCategory cat = this.getScriptModuleCategory();
            if ( cat != null ) {
                ScriptModule sm = findScriptModuleNamed(cat, name);
                log.trace("Intercept Dynamic function : "+name);

                if (sm != null ) {
                    // A new DynamicFunction is created on each read; nothing is cached.
                    df = new DynamicFunction(sm);
                    return df;
                } else {
                    log.warn(String.format("Action '%s' not found in module : %s",name, moduleName));
                }
            } else {
                log.warn(String.format("Module '%s' not found in the system",moduleName));
            }
        } else{
            log.warn("Session not initialized, or model factory not found !");
        }
        return super.get(name, start);
    }

    // meta function

    public Object[] getAllActions() {
        // The array follows the order of the category's collection.
        Collection<?> all = getScriptModuleCategory().getScriptModules();
        Object[] result = new Object[all.size()];

        int i = 0;
        for (Iterator<?> iter = all.iterator(); iter.hasNext();) {
            ScriptModule sm = (ScriptModule) iter.next();
            result[i] = Definitions.newScriptableObject(this, sm);
            i++;
        }
        return result;
    }

    public Object getDefaultValue(Class<?> typeHint) {
        // The result is the same for every type hint, for example "Module:utils" for a module
        // named utils.
        return getClassName() + ":"+moduleName;
    }
}
