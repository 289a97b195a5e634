/*
 * Represents a policy item that points to an object through a URI and resolves that object lazily.
 * getObject calls fetchObject on its first use, which rebuilds the object from the SDK type and
 * URI through the shared TypeConverter and the policy's VSOFactoryClient. The result is cached
 * even when it is null. setObject works the other way, turning an object into its string
 * representation and storing that as the new URI. setUri and setType mark the policy touched only
 * when the value actually changes.
 */
package ch.dunes.model.dunes;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.ObjectCompare;
import ch.dunes.util.URI;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;

public class PolicyItemObject extends PolicyItem {

    public static final int TYPE_ANY = 0;

    
    private URI uri;
    private Object object;
    private int  type;
    /**
     * Set after the first fetch attempt whether or not it succeeded, so later getObject calls do
     * not retry a failed lookup. setObject also sets it, so an assigned object is returned without
     * fetching.
     */
    private boolean objectFetched = false;
    /**
     * Type SDK for the fetch object
     */
    private String sdkType;
    
    public PolicyItemObject(String tag, URI uri) {
        super(tag);
        this.uri = uri;
    }
    
    public Object getObject() {
        if (!objectFetched) {
            // Both exception types are swallowed, which leaves object null; only the warning below
            // reports the failure.
            try {
                this.object = fetchObject();
            } catch (RemoteException e) {
                IgnoredException.ignore(e);
            } catch (DunesServerException e) {
                IgnoredException.ignore(e);
            }
            if (this.object == null) {
                log.warn("Cannot fetch Object with URI : " + this.getUri());
            }
            objectFetched = true;
        }   
        return object;
    }
    
    protected Object fetchObject() throws DunesServerException, RemoteException {
        Object result = null;
        PolicyGeneric pGeneric = getPolicyGeneric();
        // Nothing is fetched and null is returned when there is no policy, when the policy's
        // factory is not a VSOFactoryClient, or when the URI is null.
        if (pGeneric != null && pGeneric.getFactory() instanceof VSOFactoryClient && uri != null) {
            VSOFactoryClient factory = (VSOFactoryClient) pGeneric.getFactory();
            try {
                result = TypeConverter.getSharedConverter().fromStringRepresentation(new StringRepresentation(this.getSdkType(), uri.toString()), factory);
                // A NotFoundObject returned by the converter becomes null, so callers see a single
                // not-found value.
                if (result instanceof NotFoundObject) {
                    log.error("Fetch uri : " + uri);
                    result = null; 
                }
            } catch (Exception e) {
               log.error("Fetch uri : " + uri + " error : " + e.getMessage(), e);
            }
        }
        return result;
    }
    
    public URI getUri() {
        return uri;
    }
    
    public void setObject(Object object) throws UnsupportedEncodingException {
        // When ObjectCompare finds the two objects equal, nothing happens: no conversion is done
        // and the policy is not marked touched.
        if (!ObjectCompare.equals(object, this.object)) {
            this.object = object;
            URI newUri;
            try {
                StringRepresentation rep = TypeConverter.getSharedConverter().toStringRepresentation(object);
                newUri = new URI(rep.getStringValue());
            } catch (Exception e) {
                log.debug("Exception when calling setObject()", e);
                throw new UnsupportedEncodingException("Cannot convert object to URI : " + object);
            }
            // setUri stores the new URI and marks the policy touched when it differs from the
            // current one.
            setUri(newUri);
            objectFetched = true;
        }
    }

    public void setUri(URI uri) {
        if (!ObjectCompare.equals(uri, this.uri)) {
            this.uri = uri;
            setPolicyTouched(true);
        }
    }

    public String getDisplayName() {
        return getTag();
    }
    
    public int getType() {
        return type;
    }
    
    public void setType(int value) {
        if (type != value) {
            type = value;
            setPolicyTouched(true);
        }
    }

    public String getSdkType() {
        return sdkType;
    }

    public void setSdkType(String sdkType) {
        this.sdkType = sdkType;
    }
}
