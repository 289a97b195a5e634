/*
 * Wraps a configuration element category model object for Rhino scripts, exposing its name,
 * description, path, parent, direct elements, sub-categories and the elements of its whole
 * sub-tree as script properties. createInstance builds the wrapper through the scope's
 * ConfigurationElementCategory constructor and attaches the model object, which each getter reads
 * back through getConfigurationElementCategory. The collection getters turn each model child into
 * a script object with Definitions.newScriptableObject, then pass the resulting Java array through
 * the same call.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSConfigurationElementCategory extends JSObject {

    public static final String JS_NAME = "ConfigurationElementCategory";
    private static final long serialVersionUID = 1L;


    /**
     * Null input yields null, not a wrapper. If no Rhino Context is entered on the calling thread,
     * getCurrentContext returns null. The failure that follows inside the try, like any
     * constructor error, is rethrown as EvaluatorException carrying the cause's text.
     */
    public static JSObject createInstance(Scriptable scope, Object obj) throws EvaluatorException {
        if (obj == null) {
            return null;
        }
        Context ctx =Context.getCurrentContext();
        JSObject myObject = null;
        try {
            Object[] args = {obj};
            myObject = (JSObject)ctx.newObject(scope, "ConfigurationElementCategory", args);
            // Every getter below reads this object back through getConfigurationElementCategory,
            // so it must be attached before the wrapper is returned.
            myObject.setModelObject(obj);
        } catch (Exception e) {
            throw new EvaluatorException(
                    "Cannot create ConfigurationElementCategory object : " + e);
        }
        return myObject;
    }



    public String getClassName() {
        return "ConfigurationElementCategory";
    }

    /**
     * Casts the inherited m_dbObject to the category model type; a wrapper holding any other type
     * fails here with ClassCastException.
     */
    private ConfigurationElementCategory getConfigurationElementCategory() {
        return (ConfigurationElementCategory)m_dbObject;
    }

    public String jsGet_name() {
        return getConfigurationElementCategory().getName();
    }

    public String jsGet_description() {
        return getConfigurationElementCategory().getDescription();
    }

    public String jsGet_path() {
        return getConfigurationElementCategory().getPath();
    }



    /**
     * result stays null when the collection is null or empty, so in those cases null, not a
     * zero-length array, is handed to newScriptableObject. Otherwise the array holds one wrapped
     * element per model element, in the collection's iteration order.
     */
    public Object jsGet_configurationElements() {
        Collection<ConfigurationElement> all = getConfigurationElementCategory().getConfigurationElements();
        JSConfigurationElement[] result = null;
        if ((all != null) && (all.size() > 0)) {
            int ii = 0;
            result = new JSConfigurationElement[all.size()];
            for (Iterator iter = all.iterator(); iter.hasNext();) {
                ConfigurationElement configElt = (ConfigurationElement)iter.next();
                result[ii] = (JSConfigurationElement)Definitions.
                        newScriptableObject(this, configElt);
                ii++;
            }
        }
        return Definitions.newScriptableObject(this, result);
    }

    /**
     * Same pattern as jsGet_configurationElements, but only for direct sub-categories one level
     * down, with null passed on when there are none.
     */
    public Object jsGet_subCategories() {
        Collection<ConfigurationElementCategory> all = getConfigurationElementCategory().
                getConfigurationElementCategorys();
        JSConfigurationElementCategory[] result = null;
        if ((all != null) && (all.size() > 0)) {
            int ii = 0;
            result = new JSConfigurationElementCategory[all.size()];
            for (Iterator iter = all.iterator(); iter.hasNext();) {
                ConfigurationElementCategory cat = (ConfigurationElementCategory)iter.next();
                result[ii] = (JSConfigurationElementCategory)Definitions.
                        newScriptableObject(this, cat);
                ii++;
            }
        }
        return Definitions.newScriptableObject(this, result);
    }

    public JSConfigurationElementCategory jsGet_parent() {
        ConfigurationElementCategory parent = getConfigurationElementCategory().
                getParentConfigurationElementCategory();
        return (JSConfigurationElementCategory)Definitions.newScriptableObject(this, parent);
    }

    /**
     * Unlike jsGet_configurationElements, this always builds an array, which is zero-length when
     * the sub-tree holds no elements. Example: a category with 2 elements whose single
     * sub-category has 3 yields an array of 5, the category's own elements first.
     */
    public Object jsGet_allConfigurationElements() {
        Collection<ConfigurationElement> all = new Vector<ConfigurationElement>();
        fillConfigurationElements(all, getConfigurationElementCategory());
        JSConfigurationElement[] result = new JSConfigurationElement[all.size()];
        int ii = 0;
        for (Iterator iter = all.iterator(); iter.hasNext();) {
            ConfigurationElement elt = (ConfigurationElement)iter.next();
            result[ii] = (JSConfigurationElement)Definitions.newScriptableObject(this, elt);
            ii++;
        }
        return Definitions.newScriptableObject(this, result);
    }

    /**
     * Recursively collects the configuration elements of the category and all its sub-categories.
     */
    private void fillConfigurationElements(Collection<ConfigurationElement> elts,
                                          ConfigurationElementCategory category) {
        // Own elements are added before descending, so the order is depth-first pre-order. The
        // Vector keeps duplicates, so an element reachable from two categories appears twice.
        Collection<ConfigurationElement> all = category.getConfigurationElements();
        elts.addAll(all);
        Collection<ConfigurationElementCategory> subCats = category.getConfigurationElementCategorys();
        for (Iterator iter = subCats.iterator(); iter.hasNext();) {
            ConfigurationElementCategory subCat = (ConfigurationElementCategory)iter.next();
            fillConfigurationElements(elts, subCat);
        }
    }

}
