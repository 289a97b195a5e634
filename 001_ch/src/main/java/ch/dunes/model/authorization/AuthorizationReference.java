/*
 * Links an AuthorizationElement, by authElementId, to what it grants: an objType, an optional
 * string form of one object, and an optional relation name followed from that object.
 * fetchAuthorizedObjects and fetchRelationObjects turn these fields into live objects through an
 * IVSOFactory and wrap the checked failures they catch in AuthorizationReferenceException.
 * getReferenceObject resolves the single object once and caches it. The owning element is loaded
 * lazily through the factory, cast to IAuhtorizationFactory, and invalidate drops both transient
 * caches.
 */
package ch.dunes.model.authorization;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.StringUtil;
import ch.dunes.util.URI;

import java.rmi.RemoteException;
import java.util.List;

public class AuthorizationReference extends DunesObject {

    private static final long       serialVersionUID = 1;
    public String                   authElementId;
    public String                   returnType;
    public String                   objType;
    public String                   objStringRep;
    public String                   relationName;
    private transient AuthorizationElement  authElement;
    private transient Object        refObject;
    /**
     * A separate flag lets a null refObject be cached as a finished result.
     */
    private transient boolean       refLoaded = false;

    public AuthorizationReference(String anId) {
        super(anId);
    }

    public AuthorizationReference(IObjectFactory aFactory, String anId) {
        super(aFactory, anId);
    }

    public String getReturnType() {
        return returnType;
    }

    public void setReturnType(String value) {
        this.returnType = StringUtil.truncate(value, 100);
    }

    public String getObjType() {
        return objType;
    }

    public void setObjType(String value) {
        this.objType = StringUtil.truncate(value, 100);
    }

    public String getObjStringRep() {
        return objStringRep;
    }

    public void setObjStringRep(String value) {
        this.objStringRep = StringUtil.truncate(value, 1024);
    }

    public String getRelationName() {
        return relationName;
    }

    public void setRelationName(String value) {
        this.relationName = StringUtil.truncate(value, 100);
    }

    public String getAuthorizationElementId() {
        return authElementId;
    }

    public void setAuthorizationElementId(String value) {
        this.authElementId = value;
    }

    /**
     * If the factory throws, null is returned and authElement stays null, so the next call asks
     * again.
     */
    public synchronized AuthorizationElement getAuthorizationElement() {
        if (authElement == null) {
            try {
                authElement = ((IAuhtorizationFactory) getFactory()).getAuthorizationElement(this);
            } catch (Exception ex) {
                IgnoredException.ignore(ex);
            }
        }
        return authElement;
    }

    /**
     * Null clears the cached element but leaves authElementId unchanged, so a later
     * getAuthorizationElement asks the factory again.
     */
    public synchronized void setAuthorizationElement(AuthorizationElement value) {
        this.authElement = value;
        if (value != null) {
            authElementId = value.getId();
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        authElement = null;
        refLoaded = false;
        refObject = null;
    }

    @Override
    public String getDunesObjectName() {
        return "AuthorizationReference";
    }

    @SuppressWarnings("unchecked")
    public List fetchRelationObjects(IVSOFactory factory, ConvertorContext context) throws AuthorizationReferenceException {
        try {
            if(relationName!=null && relationName.length()>0)
            {
                URI uri = new URI(objStringRep);
                String id = uri.getId();
                String type = uri.getDunesObjectName();
                return factory.findRelation(type, id, relationName, context);
            }
            else
            {
                throw new AuthorizationReferenceException("Not a relation");
            }
        } catch (RemoteException e) {
            throw new AuthorizationReferenceException(e);
        } catch (SDKNoSuchTypeException e) {
            throw new AuthorizationReferenceException(e);
        } catch (SDKFinderException e) {
            throw new AuthorizationReferenceException(e);
        } catch (DunesServerException e) {
            throw new AuthorizationReferenceException(e);
        } catch (MalformedURIException e) {
            throw new AuthorizationReferenceException(e);
        }
    }

    /**
     * Chooses one of three sources. With no object string, it returns the elements that find
     * yields for objType with an empty query, or null if find returns null. With a relation name,
     * it returns the objects related to the URI's object. Otherwise it returns the single object
     * decoded from objType and objStringRep. An empty objStringRep is not null, so it reaches the
     * later branches.
     */
    public Object fetchAuthorizedObjects(IVSOFactory factory, ConvertorContext context) throws AuthorizationReferenceException {
        Object retObject = null;
        try {
        	if(objStringRep == null)
        	{
        		DunesQueryResult qr = factory.find(objType, "", context);
        		if(qr!=null)
        		{
        			retObject = qr.getElements();
        		}	
        	}
            else if(relationName!=null && relationName.length()>0)
            {
                URI uri = new URI(objStringRep);
                String id = uri.getId();
                String type = uri.getDunesObjectName();
                retObject = factory.findRelation(type, id, relationName, context);
            }
            else
            {
                StringRepresentation rep = new StringRepresentation(this.objType, this.objStringRep);
                AuthorizationElement element = getAuthorizationElement();
                if (element == null) {
                    // Decoding needs the element's factory, so a missing element is an error here,
                    // whereas getReferenceObject just caches null.
                    throw new AuthorizationReferenceException("Authorization element not available");
                }
                retObject = rep.getObjectValue(element.getFactory());
            }
            return retObject;
        } catch (UnsupportedTypeException ex) {
            throw new AuthorizationReferenceException(ex);
        } catch (ConvertorException ex) {
            throw new AuthorizationReferenceException(ex);
        } catch (RemoteException e) {
            throw new AuthorizationReferenceException(e);
        } catch (SDKNoSuchTypeException e) {
            throw new AuthorizationReferenceException(e);
        } catch (SDKFinderException e) {
            throw new AuthorizationReferenceException(e);
        } catch (DunesServerException e) {
            throw new AuthorizationReferenceException(e);
        } catch (MalformedURIException e) {
            throw new AuthorizationReferenceException(e);
        }
    }


    /**
     * Cached single-object lookup that does not consult relationName. A null or empty
     * objStringRep, a missing element, or a conversion failure all leave refObject null.
     */
    public Object getReferenceObject() {
        if (refLoaded) {
            return refObject;
        }
        try {
            if (objStringRep != null && !"".equals(objStringRep)) {
                StringRepresentation rep = new StringRepresentation(this.objType, this.objStringRep);
                AuthorizationElement element = getAuthorizationElement();
                if (element != null) {
                    refObject = rep.getObjectValue(element.getFactory());
                }
            }
        } catch (UnsupportedTypeException ex) {
            IgnoredException.ignore(ex);
        } catch (ConvertorException ex) {
            IgnoredException.ignore(ex);
        } finally {
            // Set in finally so a failed conversion is not retried until invalidate resets the
            // cache.
            refLoaded = true;
        }
        return refObject;
    }

    /**
     * True once getReferenceObject has run, even if it produced null.
     */
    public boolean isObjectLoaded() {
        return refLoaded;
    }
}
