/*
 * Runs one piece of script in a fresh Rhino context with a set of named variables and an optional
 * 'this' owner. The three constructors differ in where the script comes from: a policy with an
 * owner, a policy event descriptor, or a plain script string. Each constructor fills the variable
 * table (policy, tag, event and caller values), the origin URI, a description and an info text.
 * execute() builds a MainScriptingObject root, turns every variable into a root property, runs the
 * script and reports any exception. ScriptRunner reads getUniqueId and getUnitInfo to track and
 * name the threads that run units.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.model.URIGenerator;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.IPolicyEventHolder;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.dunes.PolicyItemSchedule;
import ch.dunes.scripting.event.PolicyEvent;
import ch.dunes.scripting.jsmodel.Definitions;
import ch.dunes.util.URI;

import com.vmware.o11n.service.logging.ILoggingService;

import java.util.Enumeration;
import java.util.Hashtable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptExecutionUnit {

    private String m_script = null;
    /**
     * the 'this' owner
     */
    private Object m_self = null;
    private String m_desc = null;
    /**
     * Named values that become top-level script variables. Hashtable rejects null keys and values,
     * so every value put here must be non-null.
     */
    private Hashtable<String, Object> m_scriptVariables = new Hashtable<String, Object>();
    private String m_mainOwnerId = null;
    /**
     * Id the runner uses to spot duplicate runs. It stays null when the first constructor is used.
     */
    private String m_uniqueId;
    /**
     * Origin handed to the scripting root. Every constructor path sets it, using the
     * unknown/generic URI when nothing better is available.
     */
    private URI originUri;
    private IVSOFactoryClient m_factory;
    private ILoggingService m_loggingService;
    private String m_scriptInfo;
    protected Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Normally used to execute script on a specific event on a policy origin.
     */
    public ScriptExecutionUnit(IVSOFactoryClient factory, ILoggingService loggingService, Policy policy, Object owner, String script, String tag, PolicyEvent jsevent, String desc) {
        // Without a policy the unit has no main owner id, and the origin falls back to the
        // unknown/generic URI.
        if (policy != null) {
            m_scriptVariables.put("policy", policy);
            this.m_mainOwnerId = policy.getId();
            try {
                // If the policy cannot be turned into a URI, the failure is logged and the
                // fallback origin is used instead.
                this.originUri = URIGenerator.toUri(policy);
            } catch (Exception e) {
                this.originUri = URIGenerator.toUri("unknown", "generic");
                this.log.error(e.getMessage(), e);
            }
        } else {
            this.originUri = URIGenerator.toUri("unknown", "generic");
        }
        this.m_factory = factory;
        this.m_loggingService = loggingService;
        m_self = owner;
        m_desc = desc;
        if (tag != null) {
            m_scriptVariables.put("tag", tag);
        }
        this.m_script = script;
        if (jsevent != null) {
            m_scriptVariables.put("event", jsevent);

        } else {
            this.log.warn("Script unit without event, it may be a problem !");
        }
        // The factory must be non-null, because its user's display name is read to build the info
        // text.
        m_scriptInfo = "Base Script Runner on '" + m_self + "' user : " + m_factory.getVSOUser().getDisplayName();
    }

    /**
     * Used for generic event script
     */
    public ScriptExecutionUnit(IVSOFactoryClient factory, ILoggingService loggingService, PolicyEventDescriptor event, Hashtable<String, Object> variables, PolicyEvent jsevent) {
        this.m_factory = factory;
        this.m_loggingService = loggingService;
        IPolicyEventHolder eventHolder = event.getPolicyEventHolder();
        // The holder's type decides the owner. A Policy is both 'self' and 'policy'. A PolicyItem
        // exposes its generic policy and tag, and takes 'self' from its object or schedule.
        if (eventHolder instanceof Policy) {
            m_self = eventHolder;
            m_scriptVariables.put("policy", m_self);
            m_desc = ((Policy) eventHolder).getName();
            // For example, policy id p1 and event onChange give the id "p1:onChange".
            this.m_uniqueId = ((Policy) eventHolder).getId() + ":" + event.getName();
            this.m_mainOwnerId = ((Policy) eventHolder).getId();
            try {
                this.originUri = URIGenerator.toUri(eventHolder);
            } catch (Exception e) {
                this.originUri = URIGenerator.toUri("unknown", "generic");
                this.log.error(e.getMessage(), e);
            }
        } else if (eventHolder instanceof PolicyItem) {
            m_scriptVariables.put("policy", ((PolicyItem) eventHolder).getPolicyGeneric());
            m_desc = ((PolicyItem) eventHolder).getDescription();
            // The item's tag is stored directly, so getTag() must not return null or the Hashtable
            // put throws.
            m_scriptVariables.put("tag", ((PolicyItem) eventHolder).getTag());
            PolicyItem pi = (PolicyItem) eventHolder;
            // For example, p1, tag t1 and event onChange give "p1:t1:onChange".
            this.m_uniqueId = pi.getPolicyGeneric().getId() + ":" + pi.getTag() + ":" + event.getName();
            this.m_mainOwnerId = pi.getPolicyGeneric().getId();
            // For any other PolicyItem kind, m_self stays null and execute() binds no 'self'.
            if (eventHolder instanceof PolicyItemObject) {
                m_self = ((PolicyItemObject) eventHolder).getObject();
            } else if (eventHolder instanceof PolicyItemSchedule) {
                m_self = ((PolicyItemSchedule) eventHolder).getPolicyGeneric();
            }
            try {
                this.originUri = URIGenerator.toUri(((PolicyItem) eventHolder).getPolicyGeneric());
            } catch (Exception e) {
                this.originUri = URIGenerator.toUri("unknown", "generic");
                this.log.error(e.getMessage(), e);
            }
        } else {
            this.originUri = URIGenerator.toUri("unknown", "generic");
            this.log.error("Invalid scripting object !");
        }
        this.m_script = event.getScript();
        // Caller variables are added after policy and tag, so keys with those names replace them.
        // The event argument is added last and overrides any caller 'event'.
        if (variables != null) {
            m_scriptVariables.putAll(variables);
        }
        if (jsevent != null) {
            m_scriptVariables.put("event", jsevent);
        } else {
            this.log.warn("Script unit without event, it may be a problem !");
        }
        m_scriptInfo = "Event : '" + event.getName() + "' on '" + m_self + "' user : " + m_factory.getVSOUser().getDisplayName();
    }

    /**
     * Runs a plain script with the given variables.
     */
    public ScriptExecutionUnit(IVSOFactoryClient factory, ILoggingService loggingService, String script, Hashtable<String, Object> variables, String info) {
        // Current millis joined as text with the script's hash: 1000 and 42 give "100042". The
        // script must be non-null here.
        m_uniqueId = System.currentTimeMillis() + "" + script.hashCode();
        this.m_factory = factory;
        this.m_loggingService = loggingService;
        m_script = script;
        if (variables != null) {
            m_scriptVariables.putAll(variables);
        }
        this.originUri = URIGenerator.toUri("unknown", "generic");
        m_desc = info;
        m_scriptInfo = "Simple script with user : " + m_factory.getVSOUser().getDisplayName();
    }

    public String getUnitInfo() {
        return m_scriptInfo;
    }

    public boolean execute() {
        Context.enter();
        boolean errors = false;
        // Used to initialize the jsScripting object
        log.debug("Executing script : DESC : " + m_desc);
        String policyId = m_mainOwnerId;
        // The root carries the factory, logging service and owner id, and every script variable is
        // attached to it.
        MainScriptingObject root = new MainScriptingObject(m_factory, m_loggingService, policyId, null, 1);
        root.setOriginUri(this.originUri);
        // Any 'policy' value, including one supplied by the caller, must be a PolicyGeneric,
        // because it is cast here outside the try block. Its name becomes the log prefix.
        if (m_scriptVariables.get("policy") != null) {
            PolicyGeneric policy = (PolicyGeneric) m_scriptVariables.get("policy");
            root.setLogPrefix(policy.getName());
        }
        try {
            if (m_self != null) {
                root.setExternalProperty("self", m_self);
            }
            Enumeration<String> keys = m_scriptVariables.keys();
            while (keys.hasMoreElements()) {
                String k = keys.nextElement();
                // Each value is wrapped with root as its scope before it becomes a root property.
                // Properties are added in the Hashtable's enumeration order, which is unspecified.
                Object val = Definitions.newScriptableObject(root, m_scriptVariables.get(k));
                ScriptableObject.putProperty(root, k, val);
                log.trace("Adding key : " + k + "==" + val);
            }
            // Defaulted here so that both executeScript and the error report receive a label.
            if (m_desc == null) {
                m_desc = "no infos";
            }
            // A null or empty script is only logged, and the call still counts as a success.
            if ((m_script != null) && (0 < m_script.length())) {
                root.executeScript(m_script, m_desc);
            } else {
                log.info("No script !");
            }
        } catch (Exception ex) {
            log.error("Script execution error : " + ex, ex);
            root.reportUncatchedException(m_desc, ex);
            errors = true;
        }
        log.debug("Done executing script ");
        // The root is exited before leaving the Rhino context entered at the start of the method.
        root.exit();
        Context.exit();
        return !errors;
    }

    public String getUniqueId() {
        return m_uniqueId;
    }

    public String getMainOwnerId() {
        return m_mainOwnerId;
    }

    public void setMainOwnerId(String ownerId) {
        m_mainOwnerId = ownerId;
    }
}
