/*
 * Static checks that decide which objects the current user may see, based on
 * AuthorizationReference records whose AuthorizationElement names an LDAP DN. Every path repeats
 * the same test: resolve the current user through factory.getVSOUser(), load the element for a
 * reference, look up its LdapElement, and grant access when that entry is the user itself or an
 * LdapGroup the user belongs to. findAllForCurrentUserAndType collects the permitted objects,
 * isAuthorized answers for a single object id, and nameAlreadyExists checks whether an element
 * name is already taken. References whose element cannot be found are logged and skipped.
 */
package ch.dunes.model.authorization;

import ch.dunes.log.IgnoredException;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionEqual;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.ObjectCompare;
import ch.dunes.util.URI;

import java.lang.reflect.Array;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorizationElementHelper {

    private static final Logger log = LoggerFactory.getLogger(AuthorizationElementHelper.class);
    
    /**
     * For a type containing a colon, references stored under its prefix are checked first, and
     * each matching grant adds every result of factory.find on the full type. Only when no
     * plugin-level grant succeeds are the references for the exact type walked. Each granted
     * reference there adds whatever fetchAuthorizedObjects returns.
     */
    public static Object[] findAllForCurrentUserAndType(IVSOFactory factory, String type, ConvertorContext context) throws RemoteException, DunesServerException {
        // Stays false when no plugin grant matched or every matching find threw; either case sends
        // control to the exact-type references below.
        boolean authorizationOnPlugin = false;
        // The user's LdapUser is resolved once per call and compared against each element's LDAP
        // entry.
        LdapUser user = factory.getLdapUser(factory.getVSOUser().getDistinguishedName());
        Vector result = new Vector();
        // The prefix keeps the colon. For example, for "abc:Item" the index is 3 and pluginName is
        // "abc:".
        int index = type.indexOf(':');
        if(index!=-1) {
            String pluginName = type.substring(0, index + 1);
            List<AuthorizationReference> all = factory.getAuthorizationReferencesForReturnType(pluginName);
            for(AuthorizationReference reference : all) {
                AuthorizationElement element = factory.getAuthorizationElementForId(reference.getAuthorizationElementId());
                if(element==null)
                {
                    log.warn("Orphane authorization reference , no authorization element with id '" + reference.getAuthorizationElementId() + "' found.");
                    continue;
                }
                
                // The DN is resolved through the factory on each pass, not through
                // AuthorizationElement's cached getLdapElement.
                LdapElement ldap = factory.getLdapElement(element.getLdapDn());
                boolean authorized = false;
                if(ldap!=null)
                {
                    // The direct grant applies when the element is the user's own entry. Otherwise
                    // a group element grants access through the user's membership.
                    if(ldap.same(user))
                    {
                        authorized = true;
                    }
                    else if(ldap instanceof  LdapGroup)
                    {
                        if(user.isMemberOfGroup((LdapGroup)ldap))
                        {
                            authorized = true;
                        }
                    }
                }
                
                if(authorized)
                {
                    try {
                        // Runs find on the full type name with an empty query. If it throws, the
                        // exception is ignored and this reference does not set
                        // authorizationOnPlugin.
                        DunesQueryResult qr = factory.find(type, "", context);
                        if(qr!=null && qr.getElements()!=null)
                        {
                            result.addAll(qr.getElements());
                        }
                        authorizationOnPlugin = true;
                    }
                    catch(Exception e) {
                        IgnoredException.ignore(e);
                    }
                }
            }
        }
        
        // This fallback also covers every type without a colon, since the plugin block is skipped
        // for those.
        if(!authorizationOnPlugin)
        {
            List<AuthorizationReference> all = factory.getAuthorizationReferencesForReturnType(type);
            
            for(AuthorizationReference reference : all) {
                AuthorizationElement element = factory.getAuthorizationElementForId(reference.getAuthorizationElementId());
                if(element==null)
                {
                    log.warn("Orphane authorization reference , no authorization element with id '" + reference.getAuthorizationElementId() + "' found.");
                    continue;
                }
                
                LdapElement ldap = factory.getLdapElement(element.getLdapDn());
                boolean authorized = false;
                if(ldap!=null)
                {
                    if(ldap.same(user))
                    {
                        authorized = true;
                    }
                    else if(ldap instanceof  LdapGroup)
                    {
                        if(user.isMemberOfGroup((LdapGroup)ldap))
                        {
                            authorized = true;
                        }
                    }
                }
                
                if(authorized)
                {
                    // fetchAuthorizedObjects may return a Collection, an array or a single object,
                    // and each shape is flattened into result. Exceptions it throws are not caught
                    // here and leave this method.
                    Object toAdd = reference.fetchAuthorizedObjects(factory, context);
                    if(toAdd!=null)
                    {
                        if(toAdd instanceof Collection)
                        {
                            result.addAll((Collection)toAdd);
                        }
                        else if(toAdd.getClass().isArray())
                        {
                            // Array.getLength and Array.get also handle primitive arrays, boxing
                            // each element as it is read.
                            int len = Array.getLength(toAdd);
                            for(int i=0;i<len;i++)
                            {
                                Object o = Array.get(toAdd, i);
                                result.add(o);
                            }
                        }
                        else
                        {
                            result.add(toAdd);
                        }
                    }
                }
            }
        }
        // Vector.toArray fills the presized array and returns it.
        Object[] ret = new Object[result.size()];
        return result.toArray(ret);
    }

    /**
     * As in findAllForCurrentUserAndType, a matching plugin-prefix grant returns true outright.
     * After that, the exact-type references are tried in order. A reference with no object string
     * grants by type, one with an object string but no relation matches the id inside its URI, and
     * one with a relation matches against the ids and types of the related objects.
     */
    public static boolean isAuthorized(IVSOFactory factory, String type, String id) throws RemoteException, DunesServerException {
    	LdapUser user = factory.getLdapUser(factory.getVSOUser().getDistinguishedName());
    	int index = type.indexOf(':');
        if(index!=-1) {
            String pluginName = type.substring(0, index + 1);
            List<AuthorizationReference> all = factory.getAuthorizationReferencesForReturnType(pluginName);
            for(AuthorizationReference reference : all) {
                AuthorizationElement element = factory.getAuthorizationElementForId(reference.getAuthorizationElementId());
                if(element==null)
                {
                    log.warn("Orphane authorization reference , no authorization element with id '" + reference.getAuthorizationElementId() + "' found.");
                    continue;
                }
                
                LdapElement ldap = factory.getLdapElement(element.getLdapDn());
                boolean authorized = false;
                if(ldap!=null)
                {
                    if(ldap.same(user))
                    {
                        authorized = true;
                    }
                    else if(ldap instanceof  LdapGroup)
                    {
                        if(user.isMemberOfGroup((LdapGroup)ldap))
                        {
                            authorized = true;
                        }
                    }
                }
                
                if(authorized)
                {
                    return true;
                }
            }
        }
        
        List<AuthorizationReference> all = factory.getAuthorizationReferencesForReturnType(type);
        AuthorizationReference reference;
        String uriStr;
        AuthorizationElement element;
        LdapElement ldap;
        boolean authorized;
        URI uri;
        String refId;
        List<FinderResult> results;

        List<AuthorizationReference> authorizationReferencesForReturnType = all;
        for(AuthorizationReference _reference : authorizationReferencesForReturnType) {
            reference = _reference;
            uriStr = reference.getObjStringRep();
            try
            {
                // Type-wide grant: the first such reference the user holds ends the loop. It
                // returns true only if the requested type starts with the reference's objType;
                // later references are not consulted.
                if(uriStr==null || "".equals(uriStr) )
                {
                    element = factory.getAuthorizationElementForId(reference.getAuthorizationElementId());
                    if(element==null)
                    {
                        log.warn("Orphane authorization reference , no authorization element with id '" + reference.getAuthorizationElementId() + "' found.");
                        continue;
                    }
                    ldap = factory.getLdapElement(element.getLdapDn());
                    authorized = false;
                    if(ldap!=null)
                    {
                        if(ldap.same(user))
                        {
                            authorized = true;
                        }
                        else if(ldap instanceof  LdapGroup)
                        {
                            if(user.isMemberOfGroup((LdapGroup)ldap))
                            {
                                authorized = true;
                            }
                        }
                    }
                    if(!authorized)
                    {
                        continue;
                    }
                    // For example, objType "abc:" and type "abc:Item" give true, while objType
                    // "xyz:Item" gives false and no further reference is checked.
                    return type.startsWith(reference.getObjType());
                }
                else if(reference.getRelationName() == null || reference.getRelationName().length()==0)
                {
                     // Single-object grant: the object string is parsed as a URI and only its id
                     // is compared with the requested id. A non-matching id moves on without
                     // loading the element.
                     uri = new URI(uriStr);
                    refId = uri.getId();
                    if(refId.equals(id))
                    {
                        element = factory.getAuthorizationElementForId(reference.getAuthorizationElementId());
                        if(element!=null)
                        {
                             ldap = factory.getLdapElement(element.getLdapDn());
                             authorized = false;
                            if(ldap!=null)
                            {
                                if(ldap.same(user))
                                {
                                    authorized = true;
                                }
                                else if(ldap instanceof  LdapGroup)
                                {
                                    if(user.isMemberOfGroup((LdapGroup)ldap))
                                    {
                                        authorized = true;
                                    }
                                }
                            }
                            
                            if(authorized) {
                                return true;
                            }
                        }
                        else
                        {
                            // A missing element here only logs and then falls through to the next
                            // reference.
                            log.warn("Orphane authorization reference , no authorization element with id '" + reference.getAuthorizationElementId() + "' found.");
                        }
                    }
                }
                else
                {
                    element = factory.getAuthorizationElementForId(reference.getAuthorizationElementId());
                    if(element==null)
                    {
                        log.warn("Orphane authorization reference , no authorization element with id '" + reference.getAuthorizationElementId() + "' found.");
                        continue;
                    }
                    ldap = factory.getLdapElement(element.getLdapDn());
                    authorized = false;
                    if(ldap!=null)
                    {
                        if(ldap.same(user))                            
                        {
                            authorized = true;
                        }
                        else if(ldap instanceof  LdapGroup)
                        {
                            if(user.isMemberOfGroup((LdapGroup)ldap))
                            {
                                authorized = true;
                            }
                        }
                    }
                    if(!authorized)
                    {
                        continue;
                    }
                    
                    // Relation grant: the related objects are fetched with the remote convertor
                    // context. A match needs an exact id and a type equal to the requested type,
                    // ignoring case.
                    results = reference.fetchRelationObjects(factory, ConvertorContext.REMOTE_CONTEXT);
                    if(results == null)
                    {
                        continue;
                    }
                    for(FinderResult result: results )
                    {
                        if(result.getId().equals(id) && 
                           result.getType().equalsIgnoreCase(type))
                        {
                            return true;
                        }
                    }
                }              
            }
            catch(MalformedURIException e)
            {
                IgnoredException.ignore(e);
            }
        }
        // Reached when no reference granted access, including when the type has no references at
        // all.
        return false;
    }

    /**
     * Reports whether an element other than ignore already uses the name. When ignore is given,
     * the query runs on its getDunesObjectName, which a subclass may override; otherwise it runs
     * on "AuthorizationElement". With ignore null, any hit counts as taken.
     */
    public static boolean nameAlreadyExists(String name,
                                            IVSOFactory factory,
                                            AuthorizationElement ignore)
                                                                        throws RemoteException,
                                                                        DunesServerException {
        AuthorizationElement elt = null;
        DunesQuery qry = new DunesQuery();
        qry.setQueryElement(new QueryExpressionEqual("name", name));
        String objectName = ignore != null ? ignore.getDunesObjectName() : "AuthorizationElement";
        DunesQueryResult res = factory.findForQuery(objectName, qry);
        List elements = res.getElements();
        if (elements != null && !elements.isEmpty()) {
            // Only the first hit is cast and compared, even if several elements share the name.
            elt = (AuthorizationElement) elements.get(0);
        }
        if (elt != null) {
            if (ignore == null) {
                return true;
            } else if (!ObjectCompare.equals(elt.getId(), ignore.getId())) {
                return true;
            }
            else
            {            
                return false;
            }
        }
        return false;
    }
}
