package ch.dunes.scripting.server.script;

import ch.dunes.array.ArrayUtil;
import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.log.IgnoredException;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapHelper;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.model.CustomProperty;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.LogQuery;
import ch.dunes.model.client.LogQueryResult;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.configuration.ConfigurationElementHelper;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectContentHolder;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.PolicyTemplateCategoryHelper;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.resource.ResourceElementHelper;
import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.sdk.SDKTypeDescription;
import ch.dunes.model.tagging.SearchScope;
import ch.dunes.model.tagging.TagInstance;
import ch.dunes.model.tagging.TagObjectCommand;
import ch.dunes.model.tagging.TagQuery;
import ch.dunes.model.tagging.UntagObjectCommand;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.users.VSOUser;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowCategoryHelper;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryElement;
import ch.dunes.query.QueryExpressionEqual;
import ch.dunes.query.QueryTelkel;
import ch.dunes.scripting.jsmodel.Definitions;
import ch.dunes.scripting.jsmodel.JSConfigurationElementCategory;
import ch.dunes.scripting.jsmodel.JSCredential;
import ch.dunes.scripting.jsmodel.JSLdapGroup;
import ch.dunes.scripting.jsmodel.JSLdapUser;
import ch.dunes.scripting.jsmodel.JSPackage;
import ch.dunes.scripting.jsmodel.JSPolicyTemplateCategory;
import ch.dunes.scripting.jsmodel.JSResourceElementCategory;
import ch.dunes.scripting.jsmodel.JSSDKModuleDescription;
import ch.dunes.scripting.jsmodel.JSSDKTypeDescription;
import ch.dunes.scripting.jsmodel.JSWorkflowCategory;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;
import ch.dunes.util.UserToken;

import com.vmware.o11n.service.logging.ILoggingService;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.x509.X500Name;

/**
 * A Java bridging object to interact with objects.
 *
 */
public class ServerObject extends ScriptableObject {

    /**
     * The class is a Rhino ScriptableObject, so instances can be serialized with their scope; the
     * fixed version keeps the serialized form stable while fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to a plain ObjectFactory so createConfigurationElement and createResourceElement
     * work even when setObjectFactory is never called.
     */
    private ObjectFactory objectFactory = new ObjectFactory();

    private IVSOFactoryClient factory;

    private String identifier;

    private URI originUri;

    private ILoggingService logService;

    public static final String SERVER_JS_NAME = "Server";

    protected static final Logger log = LoggerFactory.getLogger(ServerObject.class);

    public ServerObject(IVSOFactoryClient f, ILoggingService logService, Scriptable parent, String id, URI originUri) {
        this.identifier = id;
        this.factory = f;
        this.originUri = originUri;
        this.logService = logService;
        setParentScope(parent);

        // Every name here must match a public method of this class with the same spelling, because
        // defineFunctionProperties looks each one up by reflection and fails when a name has no
        // matching method. A public method left out of this list cannot be called from scripts,
        // for example removeAllCustomPropertiesForTypeAndKey.
        String[] functions = { "toUri", "fromUri", "log", "warn", "error", "getRunningUser", "getWorkflowWithId",
                "findAllForType", "findForType", "getAllPluginTypes", "getAllNamesForType",
                "getAllDisplayNamesForType", "getAllDescriptionsForType", "getCredential", "searchLdapGroups",
                "searchLdapUsers", "getCurrentLdapUser", "getAllWorkflowCategories", "getAllModules",
                "getAllPolicyTemplateCategories", "getAllPluginInfo", "getPluginTypeInfo", "isValidLdapCredential",
                "removeAllCustomPropertiesForType", "removeAllCustomPropertiesForObject",
                "getObjectsWithCustomPropertyKey", "getObjectsURIWithCustomPropertyKey", "getCustomPropertyKeys",
                "removeCustomProperty", "getCustomProperty", "setCustomProperty", "query", "getLdapElement",
                "fromStringRepresentation", "toStringRepresentation", "getAllConfigurationElementCategories",
                "getAllResourceElementCategories", "getAuthorizationElementForName", "createAuthorizationElement",
                "createConfigurationElement", "removeAuthorizationElement", "getAuthorizationElementsForLdapElement",
                "createResourceElement", "removeResourceElement", "setAccessRights", "removeAccessRights",
                "getSignatureOwner", "getSignatureFingerPrint", "getWorkflowCategoryWithPath",
                "getConfigurationElementCategoryWithPath", "getResourceElementCategoryWithPath",
                "getPolicyTemplateCategoryWithPath", "getPackageWithName", "fetchLogEvents", "isCurrentUserAdmin",
                "tag", "tagGlobally", "untag", "untagGlobally", "queryByTags", "findTagsInUse", "findTagsForObject",
                "findGlobalTagsForObject", "getWorkflowTokenState" };

        // DONTENUM keeps these functions out of for-in enumeration over the Server object in
        // scripts.
        defineFunctionProperties(functions, ServerObject.class, DONTENUM);
    }

    @Override
    public String getClassName() {
        // All this Java bridge object has to answer with the name 'Server' to
        // the Java script.
        return SERVER_JS_NAME;
    }

    /**
     * Set the current object factory to be used by this object to handle
     * creation of content elements.
     * 
     * @param objectFactory
     */
    public void setObjectFactory(ObjectFactory objectFactory) {
        this.objectFactory = objectFactory;
    }

    /**
     * Retrieve the current object factory used by this object to handle
     * creation of content elements.
     * 
     * @return
     */
    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    /**
     * Writes one event through the logging service, tagged with the running user's display name,
     * the origin URI when there is one, and this object's identifier. Priority 0, 1 and 2 come
     * from log, warn and error respectively.
     */
    private void generateSeverLog(int priority, String shortDescr, String longDescr) {
        log.debug("--Generating Event in Database !");

        // Scripts may pass a missing argument, which arrives as null or as the literal text
        // "undefined"; both are stored as an empty string.
        if (shortDescr == null || "undefined".equals(shortDescr)) {
            shortDescr = "";
        }

        if (longDescr == null || "undefined".equals(longDescr)) {
            longDescr = "";
        }

        // Any failure here, including a missing user or logging service, is printed and swallowed,
        // so a script that logs never fails because of logging.
        try {
            // Retrieve the name of the running user
            String uName = factory.getVSOUser().getDisplayName();

            // The URI stays null when the object was built without an origin URI.
            String uri = null;
            if (originUri != null) {
                uri = originUri.toString();
            }

            // Store the log event
            logService.insertLogEvent(priority, shortDescr, longDescr, uri, uName, identifier);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Log a line to the core.
     * 
     * @param text
     * @param info
     */
    public void log(String text, String info) {
        generateSeverLog(0, text, info);
    }

    /**
     * Log a warning to the core.
     * 
     * @param text
     * @param info
     */
    public void warn(String text, String info) {
        generateSeverLog(1, text, info);
    }

    /**
     * Log a error to the core.
     *
     */
    public void error(String text, String info) {
        generateSeverLog(2, text, info);
    }

    /**
     * Convert an object to its URI equivalent. The object MUST BE a Java
     * object.
     *
     * @param obj
     * @return
     */
    public String toUri(Object obj) {
        // Rhino hands Java objects to the script wrapped, so the wrapper is peeled off first;
        // plain values are converted as given.
        try {
            Object dbObject = obj;
            if (obj instanceof Wrapper) {
                dbObject = ((Wrapper) obj).unwrap();
            }

            String type = TypeConverter.getSharedConverter().getBestMatchingTypeForObject(dbObject);
            StringBuffer buff = new StringBuffer();
            TypeConverter.getSharedConverter().toString(buff, type, dbObject, new ConvertorContext());
            String uri = buff.toString();
            // The URI is parsed only to validate it; a string the converter produced that is not a
            // valid URI surfaces as the MalformedURIException branch below.
            new URI(uri);
            return uri;
        } catch (ConvertorException e) {
            log.debug("toUri()", e);
            throw new EvaluatorException("Cannot convert to URI : " + e.getMessage());
        } catch (UnsupportedTypeException e) {
            log.debug("toUri()", e);
            throw new EvaluatorException("Unsupported type : " + e.getMessage());
        } catch (MalformedURIException e) {
            log.debug("toUri()", e);
            throw new EvaluatorException("No URI format available for this object");
        }
    }

    /**
     * Take an URI and convert it to an object.
     *
     * @param uri
     * @return
     */
    public Object fromUri(String uri) {
        // The type name is taken from the URI itself, so the URI alone must name the object type
        // the converter should build.
        try {
            URI dunesUri = new URI(uri);
            Object ret = TypeConverter.getSharedConverter().toObject(dunesUri.getDunesObjectName(), uri, factory);
            // The converted Java object is wrapped again for the script, so the result is the
            // scripting view rather than the raw object.
            return Definitions.newScriptableObject(this, ret);
        } catch (UnsupportedTypeException e) {
            log.debug("fromUri()", e);
            throw new EvaluatorException("Unsupported type error : " + e.getMessage());
        } catch (ConvertorException e) {
            log.debug("fromUri()", e);
            throw new EvaluatorException("Convertor error : " + e.getMessage());
        } catch (MalformedURIException e) {
            log.debug("fromUri()", e);
            throw new EvaluatorException("Malformed URI : " + e.getMessage());
        }
    }

    /**
     * Get the name of the current running user.
     * 
     * @return
     */
    public String getRunningUser() {
        return factory.getVSOUser().getDisplayName();
    }

    /**
     * Fetch a workflow for a given instance id.
     * 
     * @param id
     * @return
     */
    public Object getWorkflowWithId(String id) {
        // A missing workflow returns null to the script rather than throwing; only remote or
        // server failures become script errors.
        Workflow wf = null;
        try {
            wf = factory.getWorkflowForId(id);
        } catch (RemoteException e) {
            throw new EvaluatorException("Internal error : " + e.getMessage());
        } catch (DunesServerException e) {
            throw new EvaluatorException("Server error : " + e.getMessage());
        }

        if (wf != null) {
            return Definitions.newScriptableObject(this, wf);
        }
        return null;
    }

    /**
     * Find all object with specific values.
     *
     * @param type
     * @return
     */
    public Object findAllForType(String type, Object query) {
        // A type containing ':' is treated as a plugin type and handed to the plugin finder with
        // the raw query text; other types are local and use findAll or a parsed query.
        List<?> ret = null;

        try {
            DunesQueryResult result = null;
            if (type.indexOf(':') != -1) {
                // For remote plugin, the find all will execute a simple find
                result = factory.find(type, (query == null || (query instanceof Undefined)) ? null : query.toString(),
                        ConvertorContext.SERVER_CONTEXT);
            } else {
                // For local objects, use the find all
                if (query == null || (query instanceof Undefined)) {
                    // Local findAll may return null; it is turned into an empty Vector so the
                    // result always has a list and a count.
                    Collection<?> res = factory.findAll(type);
                    if (res == null) {
                        res = new Vector<Object>();
                    }
                    result = new DunesQueryResult(new Vector<Object>(res), res.size());
                } else {
                    // Here we do a query the type is local, so we must
                    // parse the query expression
                    String queryValue = null;
                    queryValue = query.toString();

                    // The query text is parsed as a Telkel expression here; queryValue cannot be
                    // null at this point because toString() was just called.
                    result = factory.findForQuery(type,
                            new DunesQuery(queryValue != null ? new QueryTelkel(queryValue) : null));
                }
            }

            // Either a null result or a null element list gives an empty array in the script,
            // never null.
            if (result != null && result.getElements() != null) {
                ret = result.getElements();
            } else {
                ret = new Vector<Object>();
            }

            return Definitions.newScriptableObject(this, ret.toArray());
        } catch (RemoteException e) {
            throw new EvaluatorException("Internal error : " + e.getMessage());
        } catch (DunesServerException e) {
            throw new EvaluatorException("Server error : " + e.getMessage());
        } catch (SDKNoSuchTypeException e) {
            throw new EvaluatorException("No such type : " + type);
        } catch (SDKFinderException e) {
            throw new EvaluatorException("Unable to find all, reason : " + e.getMessage());
        } catch (Exception e) {
            // This catch-all turns any other failure, including a ClassCastException from the
            // finder, into a script error with the same message shape.
            throw new EvaluatorException("Unable to find all, reason : " + e.getMessage());
        }
    }

    /**
     * Find a object with specific values by its id.
     *
     * @param type
     * @param id
     * @return
     */
    public Object findForType(String type, String id) {
        try {
            Object result = null;

            // As in findAllForType, a ':' in the type selects the plugin finder, which is looked
            // up by id directly.
            if (type.indexOf(':') != -1) {
                // For remote plugin, the find all will execute a simple find
                // for id
                result = factory.findForId(type, id, ConvertorContext.SERVER_CONTEXT);
            } else {
                // For local object, use a query to retrieve the object.
                DunesQuery query = new DunesQuery(new QueryExpressionEqual("id", id));
                DunesQueryResult ret = factory.findForQuery(type, query);
                if (ret != null) {
                    if (ret.getTotalCount() > 0) {
                        result = ret.getElements().get(0);
                    }
                }
            }

            // When nothing matches, result stays null and the script receives the wrapping of
            // null.
            return Definitions.newScriptableObject(this, result);
        } catch (RemoteException e) {
            throw new EvaluatorException("Internal error : " + e.getMessage());
        } catch (DunesServerException e) {
            throw new EvaluatorException("Server error : " + e.getMessage());
        } catch (SDKNoSuchTypeException e) {
            throw new EvaluatorException("No such type : " + type);
        } catch (SDKFinderException e) {
            throw new EvaluatorException("Unable to find : " + e.getMessage());
        } catch (Exception e) {
            throw new EvaluatorException("Unable to find for type, reason : " + e.getMessage());
        }
    }

    /**
     * Retrieve one array of string representing all possible object types that
     * can be retrieved by the findAll method.
     *
     * @return
     */
    public Object getAllPluginTypes() {
        try {
            String[] results = factory.getAvailableTypes();
            return Definitions.newScriptableObject(this, results);
        } catch (RemoteException e) {
            throw new EvaluatorException("Internal error : " + e.getMessage());
        } catch (DunesServerException e) {
            throw new EvaluatorException("Server error : " + e.getMessage());
        }
    }

    /**
     * Return all names of the attribute for a type.
     *
     * @param type
     * @return
     */
    public Object getAllNamesForType(String type) {

        try {
            FinderAttribute[] results = factory.getAttributesForType(type);

            Vector<String> names = null;

            // Any zero-length attribute array is reported as an unknown type, the same message as
            // SDKNoSuchTypeException, so scripts cannot tell a type with no attributes from a
            // missing type.
            if (results.length > 0) {
                names = new Vector<String>(results.length);
                for (int i = 0; i < results.length; i++) {
                    // Names keep the order the factory returned, so index i here lines up with
                    // index i in the display-name and description lists for the same type.
                    names.add(i, results[i].getName());
                }
            } else {
                throw new EvaluatorException("No such type : " + type);
            }

            return Definitions.newScriptableObject(this, names.toArray());
        } catch (RemoteException e) {
            throw new EvaluatorException("Internal error : " + e.getMessage());
        } catch (DunesServerException e) {
            throw new EvaluatorException("Server error : " + e.getMessage());
        } catch (SDKNoSuchTypeException e) {
            throw new EvaluatorException("No such type : " + type);
        }
    }

    /**
     * Return all display names of the attribute for a type.
     * 
     * @param type
     */
    public Object getAllDisplayNamesForType(String type) {
        try {
            FinderAttribute[] results = factory.getAttributesForType(type);

            Vector<String> displayNames = null;

            if (results.length > 0) {
                displayNames = new Vector<String>(results.length);
                for (int i = 0; i < results.length; i++) {
                    // Same order as getAllNamesForType, so entries pair up by index.
                    displayNames.add(i, results[i].getDisplayName());
                }
            } else {
                throw new EvaluatorException("No such type : " + type);
            }

            return Definitions.newScriptableObject(this, displayNames.toArray());
        } catch (RemoteException e) {
            throw new EvaluatorException("Internal error : " + e.getMessage());
        } catch (DunesServerException e) {
            throw new EvaluatorException("Server error : " + e.getMessage());
        } catch (SDKNoSuchTypeException e) {
            throw new EvaluatorException("No such type : " + type);
        }
    }

    /**
     * Return all descriptions of the attribute for a type.
     *
     * @param type
     * @return
     */
    public Object getAllDescriptionsForType(String type) {
        try {
            FinderAttribute[] results = factory.getAttributesForType(type);

            Vector<String> descriptions = null;

            if (results.length > 0) {
                descriptions = new Vector<String>(results.length);
                for (int i = 0; i < results.length; i++) {
                    // Same order as getAllNamesForType, so entries pair up by index.
                    descriptions.add(i, results[i].getDdescription());
                }
            } else {
                throw new EvaluatorException("No such type : " + type);
            }

            return Definitions.newScriptableObject(this, descriptions.toArray());
        } catch (RemoteException e) {
            throw new EvaluatorException("Internal error : " + e.getMessage());
        } catch (DunesServerException e) {
            throw new EvaluatorException("Server error : " + e.getMessage());
        } catch (SDKNoSuchTypeException e) {
            throw new EvaluatorException("No such type : " + type);
        }
    }

    /**
     * Retrieve the credentials of the current user.
     */
    public Object getCredential() {
        // Returns the token of the user running the script, wrapped for the script; no LDAP lookup
        // is made.
        UserToken ut = factory.getUserToken();
        return Definitions.newScriptableObject(this, ut);
    }

    /**
     * Do a global LDAP search from query and return an array of groups
     * matching this search limited to limit results.
     *
     * @param query
     * @param limit
     * @return
     */
    public Object searchLdapGroups(String query, Object limit) {
        try {
            // No limit unless one is given
            long limitValue = -1;

            if (limit != null && !(limit instanceof Undefined)) {
                // Script numbers arrive as doubles or text, so the value is parsed as a double and
                // truncated; "10.9" becomes 10. Text that is not a number throws
                // NumberFormatException, which is not caught here and leaves the method unchanged.
                limitValue = (long) Double.parseDouble(limit.toString());
            }

            DunesQuery q = LdapHelper.createLdapGroupQuery(query, limitValue);
            DunesQueryResult ret = factory.searchLdapElements(q);

            // Convert all ldap retrieved elements to JS one
            List<?> all = ret.getElements();

            // The array is sized from the list up front; every element is cast to LdapGroup, so a
            // result of another kind fails with ClassCastException.
            JSLdapGroup[] result = new JSLdapGroup[all.size()];
            int i = 0;
            for (Iterator<?> iter = all.iterator(); iter.hasNext();) {
                LdapGroup ldapGroup = (LdapGroup) iter.next();

                result[i] = (JSLdapGroup) Definitions.newScriptableObject(this, ldapGroup);
                i++;
            }

            return Definitions.newScriptableObject(this, result);
        } catch (RemoteException e) {
            throw new EvaluatorException("Internal error : " + e.getMessage());
        } catch (DunesServerException e) {
            throw new EvaluatorException("Server error : " + e.getMessage());
        }
    }

    /**
     * Do a global LDAP search from query and return an array of users
     * matching this search limited to limit results.
     *
     * @param query
     * @param limit
     * @return
     */
    public Object searchLdapUsers(String query, Object limit) {
        try {
            // No limit unless one is given
            long limitValue = -1;

            if (limit != null && !(limit instanceof Undefined)) {
                // Same parsing as searchLdapGroups: "25.7" becomes 25, and text that is not a
                // number escapes uncaught.
                limitValue = (long) Double.parseDouble(limit.toString());
            }

            DunesQuery q = LdapHelper.createLdapUserQuery(query, limitValue);
            DunesQueryResult ret = factory.searchLdapElements(q);

            // Convert all ldap retrieved elements to JS one
            List<?> all = ret.getElements();

            // Every element is cast to LdapUser; the local variable name says group but it holds
            // users.
            JSLdapUser[] result = new JSLdapUser[all.size()];

            int i = 0;
            for (Iterator<?> iter = all.iterator(); iter.hasNext();) {
                LdapUser ldapGroup = (LdapUser) iter.next();
                result[i] = (JSLdapUser) Definitions.newScriptableObject(this, ldapGroup);
                i++;
            }

            return Definitions.newScriptableObject(this, result);
        } catch (RemoteException e) {
            throw new EvaluatorException("Internal error : " + e.getMessage());
        } catch (DunesServerException e) {
            throw new EvaluatorException("Server error : " + e.getMessage());
        }
    }

    /**
     * Retrieve a LdapElement for a distinguished name.
     * 
     * @param dn
     */
    public Object getLdapElement(String dn) {
        Object val = null;

        try {
            // An unknown distinguished name gives whatever the factory returns, wrapped as is; no
            // null check happens here.
            val = factory.getLdapElement(dn);

            return Definitions.newScriptableObject(this, val);
        } catch (RemoteException e) {
            throw new EvaluatorException("Internal error : " + e.getMessage());
        } catch (DunesServerException e) {
            throw new EvaluatorException("Server error : " + e.getMessage());
        }
    }

    /**
     * Return true if the current running script is running under a vmosServer
     * admin user.
     */
    public boolean isCurrentUserAdmin() {
        return factory.getVSOUser().hasAdminRights();
    }

    /**
     * Return the LDAP user of the current running user.
     */
    public JSLdapUser getCurrentLdapUser() {
        LdapUser user;
        try {
            // The current user is looked up in LDAP by their distinguished name; any failure is
            // rethrown unchecked instead of as an EvaluatorException.
            user = factory.getLdapUser(factory.getVSOUser().getDistinguishedName());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return (JSLdapUser) Definitions.newScriptableObject(this, user);
    }

    /**
     * Get a string describing the state of a token.
     *
     * @param tokenId
     * @return
     */
    public String getWorkflowTokenState(String tokenId) throws RemoteException, DunesServerException {
        // Checked exceptions are declared rather than converted, so they reach the script engine
        // unchanged.
        return factory.getWorkflowTokenStateForId(tokenId);
    }

    /**
     * Get all root workflow categories.
     * 
     * @return
     */
    public Object getAllWorkflowCategories() {
        Object[] result = null;

        try {
            // Only root categories are returned; children are reached through each category
            // object.
            Collection<?> all = factory.getRootWorkflowCategorys();

            // The loop fills exactly all.size() slots; each element must be a WorkflowCategory or
            // the cast fails and is reported as a server error.
            result = new Object[all.size()];
            int i = 0;
            for (Iterator<?> iter = all.iterator(); iter.hasNext();) {
                WorkflowCategory wc = (WorkflowCategory) iter.next();
                result[i] = Definitions.newScriptableObject(this, wc);
                i++;
            }
        } catch (Exception e) {
            log.error("getAllWorkflowCategorys()", e);
            throw new EvaluatorException("Server error : " + e.getMessage());
        }

        return Definitions.newScriptableObject(this, result);
    }

    /**
     * This method looks for a {@link WorkflowCategory} corresponding to a
     * specified path. The path looks like "/mycat1/mysubcat/mysubsubcat"
     * 
     * @param path
     *            The path to look for.
     * @return The {@link JSWorkflowCategory} found.
     */
    public JSWorkflowCategory getWorkflowCategoryWithPath(String path) {
        WorkflowCategory result = null;

        try {
            // The path has the "/a/b/c" form; a path that matches no category gives whatever the
            // helper returns, wrapped as is.
            result = WorkflowCategoryHelper.getWorkflowCategoryForPath(path, factory);
        } catch (Exception e) {
            log.error(String.format("getWorkflowCategoryWithPath('%s')", path), e);
            throw new EvaluatorException("Server error : " + e.getMessage());
        }

        return (JSWorkflowCategory) Definitions.newScriptableObject(this, result);
    }

    /**
     * This method looks for a {@link ConfigurationElementCategory}
     * corresponding to a specified path. The path looks like
     * "/mycat1/mysubcat/mysubsubcat"
     *
     * @param path
     *            The path to look for.
     * @return The {@link JSConfigurationElementCategory} found.
     */
    public JSConfigurationElementCategory getConfigurationElementCategoryWithPath(String path) {
        ConfigurationElementCategory result = null;

        try {
            result = ConfigurationElementHelper.getConfigurationElementCategoryForPath(path, factory);
        } catch (Exception e) {
            log.error(String.format("getConfigurationElementCategory('%s')", path), e);
            throw new EvaluatorException("Server error : " + e.getMessage());
        }

        return (JSConfigurationElementCategory) Definitions.newScriptableObject(this, result);
    }

    /**
     * This method looks for a {@link ResourceElementCategory} corresponding
     * to a specified path. The path looks like "/mycat1/mysubcat/mysubsubcat"
     *
     * @param path
     *            The path to look for.
     * @return The {@link JSResourceElementCategory} found.
     */
    public JSResourceElementCategory getResourceElementCategoryWithPath(String path) {
        ResourceElementCategory result = null;

        try {
            result = ResourceElementHelper.getResourceElementCategoryForPath(path, factory);
        } catch (Exception e) {
            log.error(String.format("getResourceElementCategory('%s')", path), e);
            throw new EvaluatorException("Server error : " + e.getMessage());
        }

        return (JSResourceElementCategory) Definitions.newScriptableObject(this, result);
    }

    /**
     * Resolves a policy template category from a "/a/b/c" style path, like the other *WithPath
     * methods. The error log label names resource element categories although the lookup is for
     * policy templates.
     */
    public JSPolicyTemplateCategory getPolicyTemplateCategoryWithPath(String path) {
        PolicyTemplateCategory result = null;

        try {
            result = PolicyTemplateCategoryHelper.getPolicyTemplateCategoryForPath(path, factory);
        } catch (Exception e) {
            log.error(String.format("getResourceElementCategory('%s')", path), e);
            throw new EvaluatorException("Server error : " + e.getMessage());
        }

        return (JSPolicyTemplateCategory) Definitions.newScriptableObject(this, result);
    }

    /**
     * Get root action module categories.
     */
    public Object getAllModules() {
        Object[] result = null;

        try {
            Collection<?> all = factory.getRootScriptModuleCategorys();
            // Each root script module category becomes a "Module" script object built from the
            // category name and this factory, not a wrapper of the category object itself.
            ActionModule am = null;

            result = new Object[all.size()];
            int i = 0;
            for (Iterator<?> iter = all.iterator(); iter.hasNext();) {
                ScriptModuleCategory smc = (ScriptModuleCategory) iter.next();
                // The cast requires that the script type registered as "Module" produces an
                // ActionModule.
                am = (ActionModule) Definitions.createNewScriptableObject(this, "Module", new Object[] {
                        smc.getName(), factory });
                result[i] = am;
                i++;
            }
        } catch (Exception e) {
            log.error("getAllModules()", e);
            throw new EvaluatorException("Server error : " + e.getMessage());
        }

        return Definitions.newScriptableObject(this, result);
    }

    /**
     * Get root PolicyTemplate categories.
     *
     */
    public Object getAllPolicyTemplateCategories() {
        Object[] result = null;
        try {
            Collection<?> all = factory.getRootPolicyTemplateCategorys();

            result = new Object[all.size()];
            int i = 0;
            for (Iterator<?> iter = all.iterator(); iter.hasNext();) {
                PolicyTemplateCategory smc = (PolicyTemplateCategory) iter.next();
                result[i] = Definitions.newScriptableObject(this, smc);
                i++;
            }
        } catch (Exception e) {
            log.error("getAllPolicyTemplateCategorys()", e);
            throw new EvaluatorException("Server error : " + e.getMessage());
        }

        return Definitions.newScriptableObject(this, result);
    }

    /**
     * Returns one description per installed plugin module, in the order the factory returns them.
     */
    public Object getAllPluginInfo() {
        JSSDKModuleDescription[] result = null;
        try {
            ModuleInfo[] infos = factory.getAllModuleInfo();
            result = new JSSDKModuleDescription[infos.length];
            for (int i = 0; i < infos.length; i++) {
                ModuleInfo info = infos[i];
                result[i] = (JSSDKModuleDescription) Definitions.newScriptableObject(this, info);
            }
        } catch (Exception e) {
            log.error("getAllPluginInfo()", e);
            throw new EvaluatorException("Server error : " + e.getMessage());
        }
        return Definitions.newScriptableObject(this, result);
    }

    /**
     * Searches every type declared by every module and returns the first whose name matches
     * ignoring case, so "vc:vm" and "VC:VM" are the same. Returns null when no module declares the
     * type.
     */
    public JSSDKTypeDescription getPluginTypeInfo(String type) {
        try {
            ModuleInfo[] infos = factory.getAllModuleInfo();
            for (int i = 0; i < infos.length; i++) {
                ModuleInfo info = infos[i];
                SDKTypeDescription[] types = info.getDeclaredSDKTypes();
                for (int j = 0; j < types.length; j++) {
                    SDKTypeDescription td = types[j];
                    if (td.getType().equalsIgnoreCase(type)) {
                        return (JSSDKTypeDescription) Definitions.newScriptableObject(this, td);
                    }
                }
            }
            return null;
        } catch (Exception e) {
            log.error("getAllPluginInfo()", e);
            throw new EvaluatorException("Server error : " + e.getMessage());
        }
    }
    
    /**
     * This method looks for a {@link ch.dunes.model.pkg.Package} corresponding
     * to a specified Name. 
     *
     * @param name
     *            The Name to look for.
     * @return The {@link JSPackage} found.
     */
    public JSPackage getPackageWithName(String name) {
        // The package class is named in full because java.lang.Package would otherwise be implied.
        ch.dunes.model.pkg.Package p = null;
        try {
            p = factory.getPackageForName(name);
        } catch (Exception e) {
            log.error("getPackageWithName()", e);
            throw new EvaluatorException("Server error : " + e.getMessage());
        }

        return (JSPackage) Definitions.newScriptableObject(this, p);
    }
    

    /**
     * Return true if this credential is valid or NOT.
     *
     * @param credential
     * @return
     */
    public boolean isValidLdapCredential(Object credential) {
        // Only a script credential object is accepted; anything else, including null, is a script
        // error rather than false.
        if (credential instanceof JSCredential) {
            JSCredential cr = (JSCredential) credential;
            UserToken ut = cr.getUserToken();
            try {
                // Any failure while checking, including a remote error, counts as an invalid
                // credential.
                return factory.isValidUser(ut);
            } catch (Exception e) {
                return false;
            }
        } else {
            throw new EvaluatorException("Not a valid credential object");
        }
    }

    /**
     * Set custom property on the provided object.
     *
     * @param target
     * @param key
     * @param value
     */
    public void setCustomProperty(Object target, String key, Object value) {
        try {
            // Both value and target are unwrapped from their script form before the type lookup.
            Object javaValue = Definitions.toJavaObject(value);
            Object javaTarget = Definitions.toJavaObject(target);

            // createHolder yields the owner id and type used to key custom properties; a target
            // that cannot hold them throws UnsupportedEncodingException, reported below as
            // unsupported.
            CustomPropertyHelper.Holder holder = CustomPropertyHelper.createHolder(javaTarget);
            String valueType = TypeConverter.getSharedConverter().getBestMatchingTypeForObject(javaValue);

            // A value whose type the converter cannot name cannot be stored, so it is rejected
            // before any database access.
            if (valueType == null) {
                throw new ConvertorException("Unconvertable object : " + javaValue);
            }

            // Properties are unique per owner and key: an existing one is updated in place,
            // otherwise a new one is inserted.
            CustomProperty cp = CustomPropertyHelper.fetchCustomProperty(factory, holder, key);

            if (cp == null) {
                // The two nulls leave identity fields for the insert to assign, and the returned
                // object replaces the local one.
                cp = new CustomProperty(null, null);
                cp.setOwnerId(holder.id);
                cp.setOwnerType(holder.type);
                cp.setKey(key);
                cp.setContent(javaValue);

                cp = factory.insertCustomProperty(cp);
            } else {
                cp.setContent(javaValue);
                factory.updateCustomProperty(cp);
            }
        } catch (UnsupportedEncodingException e) {
            IgnoredException.ignore("Chained exception", e);
            throw new EvaluatorException("Target object does not support custom property");
        } catch (ConvertorException e) {
            IgnoredException.ignore("Chained exception", e);
            throw new EvaluatorException("Value cannot be holded by custom property");
        } catch (Exception ex) {
            throw new EvaluatorException("Unable to set custom property, reason : " + ex.getMessage());
        }
    }

    /**
     * Get custom property on the provided object.
     *
     * @param target
     * @param key
     * @return
     */
    public Object getCustomProperty(Object target, String key) {
        try {
            Object javaTarget = Definitions.toJavaObject(target);
            CustomPropertyHelper.Holder holder = CustomPropertyHelper.createHolder(javaTarget);

            CustomProperty cp = CustomPropertyHelper.fetchCustomProperty(factory, holder, key);
            if (cp == null) {
                return null;
            }

            Object javaObject = cp.getContent();
            return Definitions.newScriptableObject(this, javaObject);
        } catch (UnsupportedEncodingException e) {
            IgnoredException.ignore("Chained exception", e);
            throw new EvaluatorException("Target object does not support custom property");
        } catch (Exception ex) {
            // Any failure other than an unsupported target makes the read return null, the same as
            // a missing key.
            IgnoredException.ignore(ex);
            return null;
        }
    }

    /**
     * Remove custom property.
     * 
     * @param target
     * @param key
     */
    public void removeCustomProperty(Object target, String key) {
        try {
            Object javaTarget = Definitions.toJavaObject(target);
            CustomPropertyHelper.Holder holder = CustomPropertyHelper.createHolder(javaTarget);

            CustomProperty cp = CustomPropertyHelper.fetchCustomProperty(factory, holder, key);
            // Removing a key that does not exist does nothing.
            if (cp != null) {
                factory.deleteCustomProperty(cp);
            }
        } catch (UnsupportedEncodingException e) {
            IgnoredException.ignore("Chained exception", e);
            throw new EvaluatorException("Target object does not support custom property");
        } catch (Exception ex) {
            throw new EvaluatorException("Unable to remove custom property, reason : " + ex.getMessage());
        }
    }

    /**
     * Get the custom property keys for the provided object.
     *
     * @param target
     * @return
     */
    public Object getCustomPropertyKeys(Object target) {
        try {
            Object javaTarget = Definitions.toJavaObject(target);
            CustomPropertyHelper.Holder holder = CustomPropertyHelper.createHolder(javaTarget);

            Object toReturn = CustomPropertyHelper.getAllKeys(factory, holder);
            return Definitions.newScriptableObject(this, toReturn);
        } catch (UnsupportedEncodingException e) {
            IgnoredException.ignore("Chained exception", e);
            throw new EvaluatorException("Target object does not support custom property");
        } catch (Exception ex) {
            throw new EvaluatorException("Unable to get all custom property keys, reason : " + ex.getMessage());
        }
    }

    /**
     * Returns all JS objects which contains a custom property with the
     * provided key.
     *
     * @param key
     * @return
     */
    public Object getObjectsWithCustomPropertyKey(String key) {
        try {
            // Each matching owner is converted back into its script wrapper, in the order the
            // helper returns them.
            Vector<?> results = CustomPropertyHelper.getObjectsWithCustomPropertyKey(factory, key);

            // Convert result to JS ones
            Object[] ret = new Object[results.size()];
            for (int i = 0; i < results.size(); i++) {
                Object r = results.get(i);
                ret[i] = Definitions.newScriptableObject(this, r);
            }

            return Definitions.newScriptableObject(this, ret);
        } catch (Exception ex) {
            IgnoredException.ignore("Chained exception", ex);
            throw new EvaluatorException("Unable to get all objects, reason : " + ex.getMessage());
        }
    }

    /**
     * Returns the URIs of all objects which contain a custom property with the
     * provided key.
     *
     * @param key
     * @return
     */
    public Object getObjectsURIWithCustomPropertyKey(String key) {
        try {
            Object toReturn = CustomPropertyHelper.getObjectsURIWithCustomPropertyKey(factory, key);
            return Definitions.newScriptableObject(this, toReturn);
        } catch (Exception ex) {
            throw new EvaluatorException("Unable to get all objects URIs, reason : " + ex.getMessage());
        }
    }

    /**
     * Remove all custom property keys for the provided object.
     *
     * @param target
     */
    public void removeAllCustomPropertiesForObject(Object target) {
        try {
            Object javaTarget = Definitions.toJavaObject(target);
            CustomPropertyHelper.Holder holder = CustomPropertyHelper.createHolder(javaTarget);

            List<?> results = CustomPropertyHelper.getAllCustomPropertyForObject(factory, holder);

            // A null list means there is nothing to delete. Deletion is one call per property, so
            // a failure partway leaves the earlier ones deleted.
            if (results != null) {
                for (Object property : results) {
                    factory.deleteCustomProperty((CustomProperty) property);
                }
            }
        } catch (UnsupportedEncodingException e) {
            IgnoredException.ignore("Chained exception", e);
            throw new EvaluatorException("Target object does not support custom property");
        } catch (Exception ex) {
            throw new EvaluatorException("Unable to remove all custom property keys, reason : " + ex.getMessage());
        }
    }

    /**
     * Remove all custom property keys for the provided type.
     * 
     * @param type
     */
    public void removeAllCustomPropertiesForType(String type) {
        try {
            List<?> results = CustomPropertyHelper.getAllCustomPropertyForType(factory, type);

            if (results != null) {
                for (Object property : results) {
                    factory.deleteCustomProperty((CustomProperty) property);
                }
            }
        } catch (Exception ex) {
            throw new EvaluatorException("Unable to remove all custom property for type, reason : " + ex.getMessage());
        }
    }

    /**
     * Deletes, for every owner of the given type, the properties whose key equals the given key
     * exactly. Properties of that type with other keys stay.
     */
    public void removeAllCustomPropertiesForTypeAndKey(String type, String key) {
        try {
            List<?> results = CustomPropertyHelper.getAllCustomPropertyForType(factory, type);
            CustomProperty cp = null;

            if (results != null) {
                for (Object property : results) {
                    cp = (CustomProperty) property;
                    // The key stored on the property is compared to the argument, so a property
                    // with a null key raises NullPointerException and stops the loop.
                    if (cp.getKey().equals(key)) {
                        factory.deleteCustomProperty((CustomProperty) property);
                    }
                }
            }
        } catch (Exception ex) {
            throw new EvaluatorException("Unable to remove all custom property for type, reason : " + ex.getMessage());
        }
    }

    /**
     * Do a query
     * 
     * @param type
     * @param queryExp
     * @param max
     */
    public Object query(String type, Object queryExp, Object max) throws EvaluatorException {
        // For remote plugin, the find all will execute a simple find
        if (type.indexOf(':') != -1) {
            // Plugin types do not take max; the query text goes to the plugin finder and max is
            // ignored.
            return findAllForType(type, queryExp);
        }

        // -1 means no row limit; text that is not a number also falls back to -1 instead of
        // failing.
        int maxCount = -1;

        if (max != null && !(max instanceof Undefined)) {
            try {
                // Parsed as a double and truncated, so "3.9" gives 3.
                maxCount = new Double(max.toString()).intValue();
            } catch (NumberFormatException e) {
                maxCount = -1;
            }
        }

        QueryElement element = null;

        // A missing expression leaves the element null, which queries the whole type up to
        // maxCount.
        if (queryExp != null && !(queryExp instanceof Undefined)) {
            element = parseDunesQuery(queryExp.toString());
        }

        DunesQuery query = new DunesQuery(element, maxCount);
        try {

            DunesQueryResult result = factory.findForQuery(type, query);
            List<?> list = null;

            if (result != null && result.getElements() != null) {
                list = result.getElements();
            } else {
                list = new Vector<Object>();
            }

            return Definitions.newScriptableObject(this, list.toArray());
        } catch (Exception e) {
            log.debug("Unable to query", e);
            throw new EvaluatorException("Unable to query, reason : " + e.getMessage());
        }
    }

    /**
     * Get a String representation for an object. The object MUST BE a Java
     * object.
     * 
     * @param obj
     * @param type
     */
    public Object toStringRepresentation(Object obj, String type) throws UnsupportedTypeException, ConvertorException {
        Object realObject = Definitions.toJavaObject(obj);
        StringRepresentation rep = null;

        // The text "undefined" is what a missing script argument turns into; then the
        // representation picks the type itself.
        if (type == null || type.equals("undefined")) {
            rep = new StringRepresentation(realObject);
        } else {
            rep = new StringRepresentation(realObject, type);
        }

        return Definitions.newScriptableObject(this, rep);
    }

    /**
     * Retrieve an object from its string representation.
     * 
     * @param rep
     */
    public Object fromStringRepresentation(Object rep) throws UnsupportedTypeException, ConvertorException {
        Object realObject = Definitions.toJavaObject(rep);

        // Only a StringRepresentation made by toStringRepresentation is accepted; any other
        // argument is a script error.
        if (realObject instanceof StringRepresentation) {
            StringRepresentation stringRep = (StringRepresentation) realObject;
            Object obj = stringRep.getObjectValue(factory);
            return Definitions.newScriptableObject(this, obj);
        } else {
            throw new EvaluatorException("First parameter is not a StringRepresentation");
        }
    }

    /**
     * All query text is parsed as Telkel; no other expression syntax is accepted here.
     */
    private static QueryElement parseDunesQuery(String queryExp) {
        // Right now only one type of query is supported which is Telkel
        return new QueryTelkel(queryExp);
    }

    /**
     * Get all configuration element categories on the server. The result is
     * a list of JSConfigurationElementCategory
     *
     * @return
     */
    public Object getAllConfigurationElementCategories() {
        Object[] result = null;

        try {

            // Only root categories are listed; each entry is wrapped as a script category.
            List<ConfigurationElementCategory> all = factory.getRootConfigurationElementCategorys();

            result = new Object[all.size()];
            int ii = 0;
            for (ConfigurationElementCategory category : all) {
                result[ii++] = Definitions.newScriptableObject(this, category);
            }
        } catch (Exception ex) {
            log.debug("getAllConfigurationElementCategories()", ex);
            throw new EvaluatorException("Server error : " + ex.getMessage());
        }

        return Definitions.newScriptableObject(this, result);
    }

    /**
     * Retrieve all resource element categories on the server. The result
     * is a list of JSResourceElementCategory
     *
     * @return
     */
    public Object getAllResourceElementCategories() {
        Object[] result = null;

        try {

            // Only root categories are listed; each entry is wrapped as a script category.
            List<ResourceElementCategory> all = factory.getRootResourceElementCategorys();

            result = new Object[all.size()];
            int ii = 0;
            for (ResourceElementCategory category : all) {
                result[ii++] = Definitions.newScriptableObject(this, category);
            }
        } catch (Exception ex) {
            log.debug("getAllResourceElementCategories()", ex);
            throw new EvaluatorException("Server error : " + ex.getMessage());
        }

        return Definitions.newScriptableObject(this, result);
    }

    /**
     * Retrieve a JSAuthorizationElement which has the name provided.
     * 
     * @param name
     */
    public Object getAuthorizationElementForName(Object name) {
        // A missing name returns null instead of searching.
        if ((name == null) || (name instanceof Undefined)) {
            return null;
        }

        String theName = name.toString();

        try {

            // Names are matched exactly; if several elements share the name, only the first is
            // returned.
            DunesQuery query = new DunesQuery(new QueryExpressionEqual("name", theName));
            DunesQueryResult ret = factory.findForQuery("AuthorizationElement", query);
            Object obj = null;

            if (ret != null) {
                if (ret.getTotalCount() > 0) {
                    obj = ret.getElements().get(0);
                    return Definitions.newScriptableObject(this, obj);
                }
            }

            return null;
        } catch (Exception e) {
            throw new EvaluatorException("Unable to get Authorization element with name '" + name + "' , reason : "
                    + e.getMessage());
        }
    }

    /**
     * This method look in all JSAuthorizationElement if one or more elements
     * correspond or matches the JSLdapUser or JSLdapGroup provided.
     *
     * @param ldapElement
     * @return
     */
    public Object getAuthorizationElementsForLdapElement(Object ldapElement) {
        // A missing element returns null. Anything else must unwrap to an LdapElement, otherwise
        // the cast below throws ClassCastException outside the try.
        if ((ldapElement == null) || (ldapElement instanceof Undefined)) {
            return null;
        }

        ldapElement = Definitions.toJavaObject(ldapElement);

        try {

            DunesQuery query = new DunesQuery(new QueryExpressionEqual("ldapDn",
                    ((LdapElement) ldapElement).getDistinguishedName()));
            DunesQueryResult ret = factory.findForQuery("AuthorizationElement", query);

            // No match returns null, not an empty array.
            if (ret != null) {
                if (ret.getTotalCount() > 0) {
                    return Definitions.newScriptableObject(this, ret.getElements().toArray());
                }
            }

            return null;
        } catch (Exception e) {
            throw new EvaluatorException("Unable to get Authorization element with name '"
                    + ((LdapElement) ldapElement).getDistinguishedName() + "' , reason : " + e.getMessage());
        }
    }

    /**
     * Create and store the JSAuthorizationElement with the
     * [name::ldapElement::description] properties. The ldap element might be a
     * JSLdapUser or JSLdapGroup, otherwise the method throws an exception.
     *
     * @param name
     * @param ldapElement
     * @param desc
     * @return The JSAuthorizationElement object.
     */
    public Object createAuthorizationElement(Object name, Object ldapElement, Object desc) {
        // Unwrapped first so the LdapElement check below sees the Java object.
        ldapElement = Definitions.toJavaObject(ldapElement);

        String authName = null;
        String description = "";

        if ((name == null) || (name instanceof Undefined)) {
            throw new EvaluatorException("name cannot be null");
        } else {
            if ((ldapElement instanceof LdapElement)) {
                if ((desc != null) && !(desc instanceof Undefined)) {
                    description = desc.toString();
                }

                // Names must be unique: the lookup goes by name and a hit aborts before anything
                // is inserted. The check and the insert are separate calls, so two concurrent
                // callers can both pass the check.
                Object already = getAuthorizationElementForName(name);

                if (already != null) {
                    throw new EvaluatorException("Authorization with such name already exists");
                }

                authName = name.toString();

                try {
                    AuthorizationElement newElement = new AuthorizationElement(null, null);
                    newElement.setLdapDn(((LdapElement) ldapElement).getDistinguishedName());
                    newElement.setName(authName);
                    newElement.setDescription(description);
                    // Every element is created with status 1.
                    newElement.setStatus(1);

                    // Now insert the element
                    newElement = factory.insertAuthorizationElement(newElement);

                    // Convert it to a JS one
                    return Definitions.newScriptableObject(this, newElement);
                } catch (Exception e) {
                    throw new EvaluatorException("Unable to create AuthorizationElement, reason : " + e.getMessage());
                }
            } else {
                throw new EvaluatorException("ldapElement is not a LdapUser nor LdapGroup, or it is null");
            }
        }
    }

    /**
     * Remove the JSAuthorizationElement from the server.
     * 
     * @param authorizationElement
     */
    public void removeAuthorizationElement(Object authorizationElement) {
        try {
            // A non-authorization argument fails the cast and is reported as a removal failure.
            AuthorizationElement javaAuthorizationElement = (AuthorizationElement) Definitions
                    .toJavaObject(authorizationElement);
            factory.deleteAuthorizationElement(javaAuthorizationElement);
        } catch (Exception ex) {
            throw new EvaluatorException("Unable to remove authorization element, reason : " + ex.getMessage());
        }
    }

    /**
     * Create an empty JSConfigurationElement object and insert it to the
     * server.
     *
     * @param category
     * @param name
     * @return
     */
    public Object createConfigurationElement(Object category, Object name) {
        // Creation and storage are left to the object factory; the arguments are only unwrapped
        // here.
        return Definitions.newScriptableObject(this, objectFactory.createConfigurationElement(factory,
                Definitions.toJavaObject(category),
                Definitions.toJavaObject(name)));
    }

    /**
     * Create an empty JSRessourceElement object and insert it to the server.
     *
     * @param category
     * @param name
     * @return
     */
    public Object createResourceElement(Object category, Object name, Object fileNameOrMime, Object mimeType) {
        // Arguments are unwrapped and passed in order to the object factory, which decides how
        // fileNameOrMime and mimeType are read.
        return Definitions.newScriptableObject(this, objectFactory.createResourceElement(factory,
                Definitions.toJavaObject(category),
                Definitions.toJavaObject(name), Definitions.toJavaObject(fileNameOrMime),
                Definitions.toJavaObject(mimeType)));
    }

    /**
     * Remove the RessourceElement from the VSO server.
     * 
     * @param resourceElement
     */
    public void removeResourceElement(Object resourceElement) {
        try {
            ResourceElement javaObj = (ResourceElement) Definitions.toJavaObject(resourceElement);
            factory.deleteResourceElement(javaObj);
        } catch (Exception ex) {
            throw new EvaluatorException("Unable to remove resource element, reason : " + ex.getMessage());
        }
    }

    /*--------------------------------------- ACCESS RIGHTS SECTION -----------------------------------------------*/
    /**
     * Remove access rights for the specified eo/ws and a specified ldap
     * object.
     * 
     * @param owner
     *            The owner on which to remove an access rights.
     * @param user
     *            Specify the ldap user or group on which the access rights
     *            will be removed.
     */
    public void removeAccessRights(Object owner, Object user) {
        String ownerId = null;
        String ldapDn = null;

        try {
            Object jObject;
            if (owner instanceof Wrapper) {
                Wrapper jsObject = (Wrapper) owner;
                jObject = jsObject.unwrap();
            } else {
                jObject = owner;
            }

            // With no owner, the rights apply to the server object itself.
            if ((jObject == null) || (jObject instanceof Undefined)) {
                jObject = factory.getServerObject();
            }

            if (jObject instanceof IAccessRightsOwner) {
                // The current user must hold admin rights on the owner; otherwise the call is
                // refused before any lookup of its rights.
                if (AccessRightsHelper.canAdmin((IAccessRightsOwner) jObject)) {
                    ownerId = ((IAccessRightsOwner) jObject).getId();

                    // The user can be an LDAP group, an LDAP user, a server user, or a
                    // distinguished name given directly as text.
                    if (user instanceof JSLdapGroup) {
                        ldapDn = ((JSLdapGroup) user).jsGet_dn();
                    } else if (user instanceof JSLdapUser) {
                        ldapDn = ((JSLdapUser) user).jsGet_dn();
                    } else if (user instanceof VSOUser) {
                        ldapDn = ((VSOUser) user).getDistinguishedName();
                    } else if (user instanceof String) {
                        ldapDn = (String) user;
                    } else {
                        throw new EvaluatorException("Object '" + user + "' is not a valid user or group object");
                    }

                    AccessRights accessRight = null;
                    Collection<?> accessRights = factory.getAccessRights(ownerId);

                    // Rights are matched on the exact distinguished name. Only the first match is
                    // removed, and no match is not an error.
                    for (Object object : accessRights) {
                        AccessRights ar = (AccessRights) object;
                        if (ar.getLdapNamespace().equals(ldapDn)) {
                            accessRight = ar;
                            break;
                        }
                    }

                    if (accessRight != null) {
                        factory.deleteAccessRights(accessRight);
                    }
                } else {
                    throw new EvaluatorException("You are not authorized to remove access rights on this object.");
                }
            } else {
                throw new EvaluatorException("Object '" + owner + "' does not support access rights");
            }
        } catch (Exception e) {
            throw new EvaluatorException("Unable to remove access rights, reason : " + e.getMessage());
        }
    }

    /**
     * Set access rights for the specified eo/ws and a specified ldap object.
     * As no inheritance will be implemented, all children of the eo/ws will
     * not be modified. To set the access rights of children, you need to
     * create script to browse for the child object first.
     * 
     * @param owner
     *            The object that will have the access rights.
     * @param user
     *            The Ldap user or group object that will have access on this
     *            owner.
     * @param rights
     *            The right as a string that contains : r=read, x=remove, i=set
     *            inventory, c=create, a=admin
     */
    public void setAccessRights(Object owner, Object user, String rights) {
        String ownerId = null;
        String ldapDn = null;

        // Validated before anything else, so bad rights fail even for an owner that does not
        // support access rights.
        if (!AccessRightsHelper.isValidAccessRights(rights)) {
            throw new EvaluatorException("rights are not correct, must match the regexp (r|x|i|c|a)*");
        }

        try {
            Object jObject;
            if (owner instanceof Wrapper) {
                Wrapper jsObject = (Wrapper) owner;
                jObject = jsObject.unwrap();
            } else {
                jObject = owner;
            }

            // With no owner, the rights apply to the server object itself.
            if ((jObject == null) || (jObject instanceof Undefined)) {
                jObject = factory.getServerObject();
            }

            if (jObject instanceof IAccessRightsOwner) {
                // Only a user with admin rights on the owner may change its rights.
                if (AccessRightsHelper.canAdmin((IAccessRightsOwner) jObject)) {
                    ownerId = ((IAccessRightsOwner) jObject).getId();

                    if (user instanceof JSLdapGroup) {
                        ldapDn = ((JSLdapGroup) user).jsGet_dn();
                    } else if (user instanceof JSLdapUser) {
                        ldapDn = ((JSLdapUser) user).jsGet_dn();
                    } else if (user instanceof VSOUser) {
                        ldapDn = ((VSOUser) user).getDistinguishedName();
                    } else if (user instanceof String) {
                        ldapDn = (String) user;
                    } else {
                        throw new EvaluatorException("Object '" + user + "' is not a valid user or group object");
                    }

                    AccessRights accessRight = null;
                    Collection<?> accessRights = factory.getAccessRights(ownerId);

                    // Each owner has at most one entry per distinguished name: an existing one
                    // gets its rights replaced, not merged, and otherwise a new entry is inserted.
                    for (Object object : accessRights) {
                        AccessRights ar = (AccessRights) object;
                        if (ar.getLdapNamespace().equals(ldapDn)) {
                            accessRight = ar;
                            break;
                        }
                    }

                    if (accessRight == null) {
                        accessRight = new AccessRights(null);
                        accessRight.setLdapNamespace(ldapDn);
                        accessRight.setOwnerId(ownerId);
                        accessRight.setRights(rights);

                        factory.insertAccessRights(accessRight);
                    } else {
                        accessRight.setRights(rights);

                        factory.updateAccessRights(accessRight);
                    }
                } else {
                    throw new EvaluatorException("You are not authorized to set access rights on this object.");
                }
            } else {
                throw new EvaluatorException("Object '" + owner + "' does not support access rights");
            }
        } catch (Exception e) {
            throw new EvaluatorException("Unable to set access rights, reason : " + e.getMessage());
        }
    }

    /**
     * Returns the common name of the signer of a signed content holder, or "" when the element is
     * missing, the content is not signable, or the signer name does not parse.
     */
    public Object getSignatureOwner(Object element) {
        String sigOwner = "";

        if (element != null && !(element instanceof Undefined)) {
            try {
                Object javaObj = Definitions.toJavaObject(element);
                if (javaObj != null && (javaObj instanceof IDunesObjectContentHolder)) {
                    IDunesObjectContent content = ((IDunesObjectContentHolder) javaObj).getDunesObjectContent();
                    if (content instanceof IContentApproval) {
                        IContentApproval contentApproval = (IContentApproval) content;
                        // The signature must be loaded through the factory before it can be read.
                        contentApproval.loadContentSignature(factory);

                        // A signer name that is not a valid X.500 name is logged and leaves the
                        // owner "" instead of failing the call.
                        try {
                            X500Name x500name = new X500Name(contentApproval.getContentSignature().getSignatureOwner());
                            sigOwner = x500name.getCommonName();
                        } catch (Exception ex) {
                            log.warn("Unable to get the X500Name (Reason : " + ex.getMessage() + ")");
                            log.debug("Unable to get the X500Name", ex);
                        }
                    }
                } else {
                    throw new EvaluatorException("Parameter 'element' can't be signed");
                }
            } catch (EvaluatorException ex) {
                // Script errors raised above are rethrown as is so their message is not wrapped a
                // second time.
                throw ex;
            } catch (Exception ex) {
                throw new EvaluatorException("Unable to get signature owner, reason : " + ex.getMessage());
            }
        }
        return sigOwner;
    }

    /**
     * Returns the MD5 fingerprint of the signer's certificate from the server key store, or null
     * when the element is missing or its content is not signable.
     */
    public Object getSignatureFingerPrint(Object element) {
        String fingerPrint = null;

        if (element != null && !(element instanceof Undefined)) {
            try {
                Object javaObj = Definitions.toJavaObject(element);
                if (javaObj != null && (javaObj instanceof IDunesObjectContentHolder)) {
                    IDunesObjectContent content = ((IDunesObjectContentHolder) javaObj).getDunesObjectContent();

                    if (content instanceof IContentApproval) {
                        IContentApproval contentApproval = (IContentApproval) content;
                        contentApproval.loadContentSignature(factory);

                        String certName = contentApproval.getContentSignature().getSignatureOwner();
                        // The key store manager comes from the Spring bootstrap context, not from
                        // this object.
                        KeyStoreManager keyStoreManager = Bootstrap.getBean("keyStoreManager",
                                KeyStoreManager.class);

                        // The certificate is looked up by the signer name stored in the signature.
                        X509Certificate cert = keyStoreManager.getCertificateWithName(certName);
                        fingerPrint = KeyStoreManager.getCertFingerPrint("MD5", cert);
                    }
                } else {
                    throw new EvaluatorException("Parameter 'element' can't be signed");
                }
            } catch (EvaluatorException ex) {
                throw ex;
            } catch (Exception ex) {
                log.warn("Unable to get signature finger print (Reason : " + ex.getMessage() + ")");
                log.debug("Unable to get signature finger print", ex);
                throw new EvaluatorException("Unable to get signature finger print, reason : " + ex.getMessage());
            }
        }
        return fingerPrint;
    }

    public Object fetchLogEvents(Object logQuery) {
        // A missing query returns an empty array rather than null.
        List<LogEvent> logs = new Vector<LogEvent>();

        if (logQuery != null && !(logQuery instanceof Undefined)) {
            try {
                Object javaObj = Definitions.toJavaObject(logQuery);
                if (javaObj instanceof LogQuery) {
                    LogQuery query = (LogQuery) javaObj;

                    // The cast ties this method to the concrete client: any other
                    // IVSOFactoryClient throws ClassCastException, reported as a query failure.
                    VSOFactoryClient client = (VSOFactoryClient) factory;
                    LogQueryResult result = client.getLogFactory().fetchLogEvents(query);

                    if (result != null && result.getLogEvents() != null) {
                        logs = result.getLogEvents();
                    }
                } else {
                    throw new EvaluatorException("Parameter 'logQuery' is not a LogQuery");
                }
            } catch (EvaluatorException ex) {
                throw ex;
            } catch (Exception ex) {
                log.warn("Unable to get log events for query (Reason : " + ex.getMessage() + ")");
                log.debug("Unable to get log events for query", ex);
                throw new EvaluatorException("Unable to get log events for query, reason : " + ex.getMessage());
            }
        }
        return Definitions.newScriptableObject(this, logs.toArray());
    }
    
    /*-------------------------------------------- TAGGING SECTION -------------------------------------------*/
    /**
     * <p>Tag a dunes object privately with an optional value.</p>
     * 
     * @param object the dunes object to be tagged
     * @param tag the tag string
     * @param value the optional value for the tag
     */
    public void tag(Object object, Object tag, Object value) {
        try {
            // A private tag: the command is sent without calling globally().
            TagObjectCommand cmd = createTagCommand(object, tag, value);
            factory.tag(cmd);
        } catch (Exception e) {
            String msg = "Unable to tag: " + object + " (Reason : " + e.getMessage() + ")";
            log.warn(msg, e);
            throw new EvaluatorException(msg);
        }
    }
    
    /**
     * <p>Tag globally a dunes object with an optional value.</p>
     * 
     * @param object the dunes object to be tagged 
     * @param tag the tag string
     * @param value the optional value for the tag
     */
    public void tagGlobally(Object object, Object tag, Object value) {
        try {
            TagObjectCommand cmd = createTagCommand(object, tag, value);
            // globally() switches the same command to a global tag; everything else matches tag().
            cmd.globally();
            factory.tag(cmd);
        } catch (Exception e) {
            String msg = "Unable to tag: " + object + " (Reason : " + e.getMessage() + ")";
            log.warn(msg, e);
            throw new EvaluatorException(msg);
        }
    }
    
    /**
     * <p>Remove private tags from a dunes object.</p>
     * 
     * @param object the tagged dunes object
     * @param tags one or more tags which will be removed from the specified object
     */
    public void untag(Object object, Object tags) {
        try {
            // Checked before any conversion so a missing object or tag list gets a clear message.
            jsAssertIsDefined(object, "Tagged object can not be null or undefined.");
            jsAssertIsDefined(tags, "Missing required parameter tags."); 

            URI objectUri = getObjectDunesUri(Definitions.toJavaObject(object));
            // Tags must unwrap to an object array; each entry is converted to String, and a single
            // non-array value fails the cast.
            UntagObjectCommand cmd = new UntagObjectCommand()
                    .object(objectUri)
                    .withTags(
                            (String[])ArrayUtil.toTypedArray(
                                    (Object[])Definitions.toJavaObject(tags), 
                                    String.class));

            factory.untag(cmd);
        } catch (Exception e) {
            String msg = "Unable to untag: " + object + " (Reason : " + e.getMessage() + ")";
            log.warn(msg, e);
            throw new EvaluatorException(msg);
        }
    }
    
    /**
     * <p>Remove global tags from a dunes object.</p>
     * 
     * @param object the tagged dunes object
     * @param tags one or more tags which will be removed from the specified object
     */
    public void untagGlobally(Object object, Object tags) {
        try {
            jsAssertIsDefined(object, "Tagged object can not be null or undefined.");
            jsAssertIsDefined(tags, "Missing required parameter tags.");
            
            URI objectUri = getObjectDunesUri(Definitions.toJavaObject(object));
            // Same as untag except globally(), so only global tags are removed.
            UntagObjectCommand cmd = new UntagObjectCommand()
                    .object(objectUri).globally()
                    .withTags(
                            (String[])ArrayUtil.toTypedArray(
                                    (Object[])Definitions.toJavaObject(tags), 
                                    String.class));

            factory.untag(cmd);
        } catch (Exception e) {
            String msg = "Unable to untag: " + object + " (Reason : " + e.getMessage() + ")";
            log.warn(msg, e);
            throw new EvaluatorException(msg);
        }
    }

    /**
     * <p>Retrieve all global and private tags in use on the server.</p>
     * 
     * @return
     */
    public Object findTagsInUse() {
        try {
            // The factory result is returned without wrapping for the script.
            return factory.findAllTagsInUse();
        } catch (Exception e) {
            String msg = "Unable to find all tags in use (Reason : " + e.getMessage() + ")";
            log.warn(msg, e);
            throw new EvaluatorException(msg);
        }
    }
    
    /**
     * Retrieves all private tags for a given object.
     * 
     * @param object the tagged dunes object
     * @return a map containing all the tags and their corresponding values for a given object
     */
    public Object findTagsForObject(Object object) {
        try {
            jsAssertIsDefined(object, "Tagged object can not be null or undefined.");
            Object javaObj = Definitions.toJavaObject(object);
            URI uri  = getObjectDunesUri(javaObj);
            List<TagInstance> tags = factory.findTagsForObject(uri.toString(), SearchScope.PRIVATE);
            Hashtable<String,Object> res = new Hashtable<String, Object>();
            for (TagInstance t : tags) {
                // Missing tag values become "" so every key in the map maps to a value. Duplicate
                // tag names keep the last value.
                res.put(t.getTag().getName(), t.getValue() == null ? "" : t.getValue());
            }
            return Definitions.newScriptableObject(this, res);
        } catch (Exception e) {
            String msg = "Unable to find tags for object: " + object + " (Reason : " + e.getMessage() + ")";
            log.warn(msg, e);
            throw new EvaluatorException(msg);
        }
    }
    
    /**
     * Retrieves all global tags for a given object.
     * 
     * @param object the tagged dunes object
     * @return a map containing all the tags and their corresponding values for a given object
     */
    public Object findGlobalTagsForObject(Object object) {
        try {
            jsAssertIsDefined(object, "Tagged object can not be null or undefined.");
            Object javaObj = Definitions.toJavaObject(object);
            URI uri  = getObjectDunesUri(javaObj);
            List<TagInstance> tags = factory.findTagsForObject(uri.toString(), SearchScope.GLOBAL);
            Hashtable<String,Object> res = new Hashtable<String, Object>();
            for (TagInstance t : tags) {
                // Missing values become "" and duplicate names keep the last value, as in
                // findTagsForObject.
                res.put(t.getTag().getName(), t.getValue() == null ? "" : t.getValue());
            }
            return Definitions.newScriptableObject(this, res);
        } catch (Exception e) {
            String msg = "Unable to find tags for object: " + object + " (Reason : " + e.getMessage() + ")";
            log.warn(msg, e);
            throw new EvaluatorException(msg);
        }
    }
 
    /**
     * <p>Executes a tag query and retrieves the relevant objects.</p>
     * 
     * @param tagQuery the tag query to be executed, either a TagQuery or an
     *        array from which one is built
     * @param type the optional type of the objects to retrieve
     * @return a list of all objects that match the given tag query
     */
    public Object queryByTags(Object tagQuery, Object type) {
        try {
            Object nativeResults;
            jsAssertIsDefined(tagQuery, "Tag query can not be null or undefined.");
            Object jTagQuery = Definitions.toJavaObject(tagQuery);
            TagQuery query = null;
            
            // A TagQuery is used as given; anything else must be an array the helper can turn into
            // one.
            if (jTagQuery instanceof TagQuery) {
                query = (TagQuery) jTagQuery;
            } else {
                try {
                    query = TaggingHelper.buildTagQueryFromNativeObject((Object[])jTagQuery);
                } catch (Exception e) {
                    // The message is joined directly to the cause text with no separator.
                    throw new IllegalArgumentException(
                            "Missing or invalid tag query."
                            + e.getMessage());
                }
            }
            
            // A null type clears any type set on a passed-in TagQuery, so the query covers all
            // types.
            if (type != null && !(type instanceof Undefined)) {
                query.ofType((String)Definitions.toJavaObject(type));
            } else {
                query.ofType(null);
            }
            
            nativeResults = factory.queryByTags(query);
            // The factory result must be a List; each element is wrapped for the script in the
            // same order.
            List<Object> res = new ArrayList<Object>(((List<Object>)nativeResults).size());
            for (Object nr : ((List<Object>)nativeResults)) {
                res.add(Definitions.newScriptableObject(this, nr));
            }
                        
            return Definitions.newScriptableObject(this, res.toArray());
        } catch (Exception e) {
            String msg = "Unable to find objects by tags (Reason : " + e.getMessage() + ")";
            log.warn(msg, e);
            throw new EvaluatorException(msg);
        }
    }
    
    /**
     * <p>This is an internal method which constructs our tag command.</p>
     * 
     * @param object the object to be tagged
     * @param tag the tag string
     * @param value the value of the tag
     * @return a TagObjectCommand for the given object, tag and value
     * @throws UnsupportedEncodingException
     * @throws UnsupportedTypeException
     * @throws ConvertorException
     */
    private TagObjectCommand createTagCommand(Object object, Object tag, Object value) throws UnsupportedEncodingException, UnsupportedTypeException, ConvertorException {
        jsAssertIsDefined(object, "Tagged object can not be null or undefined.");
        jsAssertIsDefined(tag, "Missing required parameter tag.");

        String tagName = (String)Definitions.toJavaObject(tag);
        // An undefined value means no value; anything else must unwrap to a String or the cast
        // fails.
        String tagValue = ((value instanceof Undefined) ? null : (String)Definitions.toJavaObject(value));
        // The object is identified by its URI, so only objects the type converter can turn into a
        // URI can be tagged.
        URI objectUri = getObjectDunesUri(Definitions.toJavaObject(object));
        
        return new TagObjectCommand()
            .object(objectUri)
            .withTag(tagName)
            .withTagValue(tagValue);
    }
    
    /**
     * <p>Throws an IllegalArgumentException if the object is null or undefined.</p>
     * 
     * @param object the JS object which needs to be checked
     * @param errMsg the error message
     */
    private void jsAssertIsDefined(Object object, String errMsg) {
        // Null and Rhino's undefined are treated alike as missing arguments.
        if (object == null || (object instanceof Undefined))
            throw new IllegalArgumentException(errMsg);
    }
    
    /**
     * <p>Extracts an object's dunes URI.</p>
     * 
     * @param target the object which dunes URI needs to be extracted
     * @return the dunesURI for a given object
     * @throws UnsupportedEncodingException
     * @throws UnsupportedTypeException
     * @throws ConvertorException
     */
    private URI getObjectDunesUri(Object target) throws UnsupportedEncodingException, UnsupportedTypeException, ConvertorException {
        // Same conversion as toUri, but failures are reported as UnsupportedEncodingException
        // instead of script errors.
        String type = TypeConverter.getSharedConverter().getBestMatchingTypeForObject(target);
        if (type == null) {
            throw new UnsupportedEncodingException("No type found");
        }

        StringBuffer buff = new StringBuffer();
        TypeConverter.getSharedConverter().toString(buff, type, target, new ConvertorContext());
        String uriString = buff.toString();

        try {
            // Parsing checks the converted string; an unparsable one becomes "Not convertible".
            URI uri = new URI(uriString);
            return uri;
        } catch (MalformedURIException e) {
            throw new UnsupportedEncodingException("Not convertible");
        }
    }
}
