/*
 * Wraps a stored policy template as the script class registered under JS_NAME, so scripts can read
 * its fields, version history, tagged objects and attributes and turn it into a new policy.
 * createInstance builds the object through the current Rhino Context and binds the model object,
 * which every accessor then reads back by casting m_dbObject. jsFunction_apply first checks every
 * requested tag against the template and only then inserts a policy, copies the template content
 * into it, fills the tag values, saves it and records a version entry taken from the template.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.Attribute;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.IDunesObjectFactory;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.dunes.PolicyItemSchedule;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.VersionHistoryHelper;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.model.dunes.xml.XmlPolicyContentWriter;
import ch.dunes.util.RecurrencePattern;
import ch.dunes.util.security.PasswordTokenUtils;
import ch.dunes.vso.sdk.api.ISamlToken;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.vso.sdk.api.IUsernamePasswordToken;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * PolicyTemplate class
 */
public class JSPolicyTemplate extends JSObject {
    private static final long serialVersionUID = 1L;

    /**
     * Name under which the class is created through ctx.newObject and which getClassName reports,
     * so the two must stay equal.
     */
    public static final String JS_NAME = "PolicyTemplate";

    /**
     * A null model yields null rather than a wrapper; any failure in creating or binding the
     * object is rethrown as an EvaluatorException carrying the cause's text.
     */
    public static JSPolicyTemplate createInstance(Scriptable scope, Object vh) throws EvaluatorException {
        if (vh == null) {
            return null;
        }

        Context ctx = Context.getCurrentContext();

        JSPolicyTemplate myObject = null;

        try {
            Object[] args = {vh};
            myObject = (JSPolicyTemplate) ctx.newObject(scope, JSPolicyTemplate.JS_NAME, args);
            // Binding the model here is what lets getPolicyTemplate and every jsGet_/jsFunction_
            // method work; without it m_dbObject holds no template.
            myObject.setModelObject(vh);

            return myObject;

        } catch (Exception e) {
            throw new EvaluatorException("Cannot create " + JSPolicyTemplate.JS_NAME + " object : " + e);
        }
    }

    // ===========================================
    // Private methods
    // ===========================================

    private PolicyTemplate getPolicyTemplate() {
        // Valid only after setModelObject has stored a PolicyTemplate; any other model type fails
        // here with a ClassCastException.
        return (PolicyTemplate) m_dbObject;
    }

    // ===========================================
    // Public JS methods
    // ===========================================

    public String jsGet_name() {
        return getPolicyTemplate().getName();
    }

    public String jsGet_description() {
        return getPolicyTemplate().getDescription();
    }

    public String jsGet_version() {
        return getPolicyTemplate().getVersion();
    }

    /**
     * Wraps each history item on its own, in the collection's iteration order, and then wraps the
     * whole array once more so scripts get a JS array.
     */
    public Object jsGet_versionHistoryItems() {
        Collection<VersionHistoryItem> all = getPolicyTemplate().getVersionHistory().getVersionHistoryItems();
        JSVersionHistoryItem[] result = new JSVersionHistoryItem[all.size()];
        int i = 0;
        Iterator<VersionHistoryItem> iter = all.iterator();
        while (iter.hasNext()) {
            VersionHistoryItem vhi = iter.next();
            result[i] = (JSVersionHistoryItem) Definitions.newScriptableObject(this, vhi);
            i++;
        }
        return Definitions.newScriptableObject(this, result);
    }

    /**
     * @return a text describing this object
     */
    public String getClassName() {
        return JSPolicyTemplate.JS_NAME;
    }

    /**
     * Apply a policy template and return the obtained policy
     */
    public JSPolicy jsFunction_apply(String name, Object properties) throws EvaluatorException {
        // A null name falls back to "Instance of " plus the template name.
        if (name == null) {
            name = "Instance of " + getPolicyTemplate().getName();
        }
        Map table = null;
        // Only JSProperties and HashMap supply tag values; null or any other argument gives an
        // empty map, so the policy keeps the template's values.
        if (properties instanceof JSProperties) {
            table = ((JSProperties) properties).getHashMap();
        } else if (properties instanceof HashMap) {
            table = (Map) properties;
        } else {
            table = new HashMap();
        }
        // First check if all tag specified exist.
        Iterator tableKeys = table.keySet().iterator();
        // All keys are checked before anything is inserted, so an unknown tag fails the call with
        // no policy created; keys are turned into strings with + "".
        while (tableKeys.hasNext()) {
            String tag = tableKeys.next() + "";
            if (getPolicyTemplate().forTag(tag) == null) {
                throw new EvaluatorException("Unable to set tag '" + tag + "' to policy, tag not exist");
            }
        }
        try {
            PolicyTemplate policyTemplateToApply = getPolicyTemplate();
            IVSOFactoryClient factory = (IVSOFactoryClient) policyTemplateToApply.getFactory();
            // Create the new Policy
            Policy policy = new Policy(null, null);
            // Setting some attribute to the new policy from the policy template
            policy.setName(name);
            policy.setAllowedOperations(policyTemplateToApply.getAllowedOperations());
            policy.setDescription(policyTemplateToApply.getDescription());
            policy.holderId = "server";
            // The object name is cut by two characters per pass until it is at most 50 long; a
            // 52-character name gives 55, then 53, 51 and 49 characters.
            String pt = "pt=" + policyTemplateToApply.getName();
            while (pt.length() > 50){
                pt = pt.substring(0, pt.length() - 2);
            }
            policy.setObjectName(pt);
            // The running credentials come from the session token; a token of any other type
            // leaves both username and password null.
            IUserToken token = factory.getToken();
            String username = null;
            char[] password = null;
            
            if (token instanceof IUsernamePasswordToken) { // Passed as username/password
                username =  ((IUsernamePasswordToken) token).getUserName();
                password =  ((IUsernamePasswordToken) token).getPassword();
            } else if (token instanceof ISamlToken) { //base on token, some fields are null
                username = (String) token.getPrincipal();
                // SAML sessions carry no password, so one is derived from the session ID through
                // PasswordTokenUtils.
                password = PasswordTokenUtils.prepare(getFactory().getSessionID()).toCharArray();
            }
            
            policy.setRunningUserName(username);
            policy.setRunningPassword(String.valueOf(password));
            // Insert this Policy
            policy = factory.insertPolicy(policy);
            // set item in Policy from policy template
            XmlPolicyContentWriter writer = new XmlPolicyContentWriter();
            // The template's items are written out as XML and become the new policy's content
            // before any tag value is applied.
            String xml = writer.getXmlContentFromPolicyGeneric(policyTemplateToApply, true);
            policy.setXmlContent(xml);
            // Obfuscation
            policy.getPolicyContent().setObfuscationOwner(policyTemplateToApply.getPolicyContent().getObfuscationOwner());
            // Runs after the XML is set and before the tag loop below looks up items with forTag.
            policy.loadContent();
            // Now set tag specified
            tableKeys = table.keySet().iterator();
            while (tableKeys.hasNext()) {
                Object k = tableKeys.next();
                Object val = table.get(k);
                // Tags were checked against the template, not the policy; if the policy has no
                // such item, item is null and the value is skipped.
                PolicyItem item = policy.forTag(k + "");
                if (item instanceof PolicyItemObject) {
                    try {
                        val = Definitions.toJavaObject(val);
                        ((PolicyItemObject) item).setObject(val);
                    } catch (UnsupportedEncodingException e) {
                        // A value that cannot be converted is dropped for this tag only; the loop
                        // goes on with the next one.
                        IgnoredException.ignore(e);//ignore the object add but continue to add next object
                    }
                } else if (item instanceof PolicyItemSchedule) {
                    try {
                        val = Definitions.toJavaObject(val);
                        // A schedule value that does not convert to a RecurrencePattern is
                        // silently left unset.
                        if (val instanceof RecurrencePattern) {
                            RecurrencePattern pattern = (RecurrencePattern) val;
                            ((PolicyItemSchedule) item).setRecurrentPattern(pattern);
                        }
                    } catch (ParseException e) {
                        IgnoredException.ignore(e);
                    }
                }
            }
            // Saved once, after all tag values are applied.
            policy.savePolicyContent();
            // Version history is the same as the current policy template
            VersionHistoryItem ptvh = VersionHistoryHelper.getLastVersion((IDunesObjectFactory) policy.getFactory(),policyTemplateToApply);
            if (ptvh != null){
                VersionHistoryHelper.setLastVersion(
                        (IDunesObjectFactory) policy.getFactory(), policy, ptvh.getVersion(), "Policy applied in script", (String) token.getPrincipal());
            } else {
                VersionHistoryHelper.setLastVersion(
                        (IDunesObjectFactory) policy.getFactory(), policy, "0.0.0", "Policy applied in script", (String) token.getPrincipal());
            }

            return (JSPolicy) Definitions.newScriptableObject(this, policy);

        } catch (Exception ex) {
            // The full stack goes to the debug log; the script only sees the cause's message.
            log.debug("Error while applying policy template", ex);
            throw new EvaluatorException("Unable to apply policy teamplate, reason :" + ex.getMessage());
        }
    }

    /**
     * Reads the template's own items, not those of an applied policy; the first item whose tag
     * equals the value wins, a schedule item throws, and no match throws "No such tag".
     */
    public Object jsFunction_getObjectByTag(String value) throws EvaluatorException {
        log.debug("++jsFunction_getObjectByTag(" + value + ")");
        Collection<PolicyItem> items = getPolicyTemplate().getPolicyItems();
        Iterator<PolicyItem> iter = items.iterator();
        while (iter.hasNext()) {
            PolicyItem item = iter.next();
            if (item.getTag().equals(value)) {

                if (item instanceof PolicyItemObject) {
                    Object real = ((PolicyItemObject) item).getObject();
                    log.debug("++Policy item : " + real);
                    return Definitions.newScriptableObject(this, real);
                } else {

                    throw new EvaluatorException("Cannot manage schedule items");
                }
            }
        }
        throw new EvaluatorException("No such tag");
    }

    /**
     * Alias kept so scripts can use either name.
     */
    public Object jsFunction_forTag(String value) throws EvaluatorException {
        return jsFunction_getObjectByTag(value);
    }

    // Return the value of this object
    public String jsGet_valueOf() {
        // Yields "PolicyTemplate : <name>", or just "PolicyTemplate" when reading the name throws.
        String ret = JSPolicyTemplate.JS_NAME;
        try {
            ret += " : " + getPolicyTemplate().getName();
        } catch (Throwable e) {
            IgnoredException.ignore(e);
        }
        return ret;
    }

    /**
     * Returns the first attribute whose name equals the key, resolved through the template's
     * factory; no match and any exception both give null.
     */
    public Object jsFunction_getAttribute(String key) throws EvaluatorException {
        try {
            Collection<Attribute> attributes = getPolicyTemplate().getAttributes();
            for (Iterator attributeIterator = attributes.iterator(); attributeIterator.hasNext();) {
                Attribute attribute = (Attribute) attributeIterator.next();
                if (attribute.getName().equals(key)) {
                    Object val = attribute.getValue(getPolicyTemplate().getFactory());
                    return Definitions.newScriptableObject(this, val);
                }
            }
        } catch (Exception ex) {
            IgnoredException.ignore(ex);
        }

        return null;
    }

    /**
     * @return the version number of the current policy template
     */
    public String jsGet_currentVersion() {
        // Unlike apply, which falls back to "0.0.0", a template with no history reports "0".
        VersionHistoryItem ptvh = VersionHistoryHelper.getLastVersion((IDunesObjectFactory) getPolicyTemplate().getFactory(), getPolicyTemplate());
        if (ptvh != null) {
            return ptvh.getVersion();
        }
        return "0";
    }

    public Object jsGet_policyTemplateCategory() {
        // Content is loaded before the category is read from the template.
        getPolicyTemplate().loadContent();
        PolicyTemplateCategory c = getPolicyTemplate().getPolicyTemplateCategory();
        return Definitions.newScriptableObject(this, c);
    }

    // Return the id of this object
    public String jsGet_id() {
        return getID();
    }

}
