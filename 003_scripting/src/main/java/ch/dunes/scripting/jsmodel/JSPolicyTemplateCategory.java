/*
 * Wraps a policy template category as the script class named by JS_NAME, exposing its name,
 * description, path, parent, direct child categories and templates. createInstance builds the
 * object through the current Rhino Context and binds the model object, which each getter reads
 * back by casting m_dbObject. Collection getters turn each model item into its JS wrapper, put
 * them into an array in iteration order and wrap that array. jsGet_allPolicyTemplates walks the
 * whole subtree through fillPolicyTemplates rather than only this level.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * 
 * PolicyTemplateCategory class - The representation of a Category object in JS code
 *
 */
public class JSPolicyTemplateCategory extends JSObject {
    private static final long serialVersionUID = 1L;

    public static final String JS_NAME = "PolicyTemplateCategory";

    /**
     * A null model yields null; any failure while creating or binding the object becomes an
     * EvaluatorException with the cause's text.
     */
    public static JSPolicyTemplateCategory createInstance(Scriptable scope, Object vh) throws EvaluatorException {
        if (vh == null) {
            return null;
        }

        Context ctx = Context.getCurrentContext();

        JSPolicyTemplateCategory myObject = null;

        try {
            Object[] args = {vh};
            myObject = (JSPolicyTemplateCategory) ctx.newObject(scope, JSPolicyTemplateCategory.JS_NAME, args);
            myObject.setModelObject(vh);

            return myObject;

        } catch (Exception e) {
            throw new EvaluatorException("Cannot create " + JSPolicyTemplateCategory.JS_NAME + " object : " + e);
        }
    }

    // ===========================================
    // Private methods
    // ===========================================

    private PolicyTemplateCategory getPolicyTemplateCategory() {
        // Works only after setModelObject has stored a PolicyTemplateCategory; another model type
        // fails with a ClassCastException.
        return (PolicyTemplateCategory) m_dbObject;
    }

    // ===========================================
    // Public JS methods
    // ===========================================

    public String jsGet_name() {
        return getPolicyTemplateCategory().getName();
    }

    public String jsGet_description() {
        return getPolicyTemplateCategory().getDescription();
    }

    public String jsGet_path() {
        return getPolicyTemplateCategory().getPath();
    }

    /**
     * Only templates held directly by this category; use allPolicyTemplates for nested ones.
     */
    public Object jsGet_policyTemplates() {
        Collection<PolicyTemplate> all = getPolicyTemplateCategory().getPolicyTemplates();
        JSPolicyTemplate[] result = new JSPolicyTemplate[all.size()];
        int i = 0;
        Iterator<PolicyTemplate> iter = all.iterator();
        while (iter.hasNext()) {
            PolicyTemplate pt = iter.next();
            result[i] = (JSPolicyTemplate) Definitions.newScriptableObject(this, pt);
            i++;
        }
        return Definitions.newScriptableObject(this, result);
    }

    /**
     * Direct children only; each child wrapper can be asked for its own subCategories.
     */
    public Object jsGet_subCategories() {
        Collection<PolicyTemplateCategory> subs = getPolicyTemplateCategory().getPolicyTemplateCategorys();
        JSPolicyTemplateCategory[] result = new JSPolicyTemplateCategory[subs.size()];
        int i = 0;
        Iterator<PolicyTemplateCategory> iter = subs.iterator();
        while (iter.hasNext()) {
            PolicyTemplateCategory category = iter.next();
            result[i] = (JSPolicyTemplateCategory) Definitions.newScriptableObject(this, category);
            i++;
        }
        return Definitions.newScriptableObject(this, result);
    }

    /**
     * The parent model is passed to Definitions.newScriptableObject as returned, whatever it is
     * for a top-level category.
     */
    public JSPolicyTemplateCategory jsGet_parent() {
        PolicyTemplateCategory parent = getPolicyTemplateCategory().getParentPolicyTemplateCategory();
        return (JSPolicyTemplateCategory) Definitions.newScriptableObject(this, parent);
    }

    /**
     * Gathers templates from this category and all descendants; with A holding t1 and child B
     * holding t2, the result is [t1, t2].
     */
    public Object jsGet_allPolicyTemplates() {
        Collection<PolicyTemplate> all = new Vector<PolicyTemplate>();
        fillPolicyTemplates(all, getPolicyTemplateCategory());
        JSPolicyTemplate[] result = new JSPolicyTemplate[all.size()];
        int i = 0;
        Iterator<PolicyTemplate> iter = all.iterator();
        while (iter.hasNext()) {
            PolicyTemplate w = iter.next();
            result[i] = (JSPolicyTemplate) Definitions.newScriptableObject(this, w);
            i++;
        }
        return Definitions.newScriptableObject(this, result);
    }

    /**
     * @return a text describing this object
     */
    public String getClassName() {
        // Must equal JS_NAME, the name createInstance uses with ctx.newObject.
        return JSPolicyTemplateCategory.JS_NAME;
    }
    
    /**
     * Depth-first walk: a category's own templates are added before those of its children, in
     * child order; nothing is removed, so duplicates stay.
     */
    private void fillPolicyTemplates(Collection<PolicyTemplate> templates, PolicyTemplateCategory category){
        Collection<PolicyTemplate> all = category.getPolicyTemplates();
        templates.addAll(all);
        Collection<PolicyTemplateCategory> sub = category.getPolicyTemplateCategorys();
        
        for (PolicyTemplateCategory subCategory : sub) {
            fillPolicyTemplates(templates, subCategory);
        }
    }

}
