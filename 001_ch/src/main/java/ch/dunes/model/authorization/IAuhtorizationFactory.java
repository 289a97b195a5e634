/*
 * Declares the remote factory operations that read and maintain authorization elements and
 * references. Every method carries a VSOMethodId naming its remote operation and
 * VSOAllowedServerMode. Insert, update and delete are also access-restricted, while lookups are
 * not. AuthorizationElement and AuthorizationReference cast their factory to this type to fill
 * their lazy caches.
 */
package ch.dunes.model.authorization;

import ch.dunes.model.annotation.VSOAllowedServerMode;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.security.annotations.AccessRightsActions;
import com.vmware.o11n.security.annotations.AccessRightsRestricted;

import java.rmi.RemoteException;
import java.util.List;

public interface IAuhtorizationFactory {

    @VSOMethodId("getAuthorizationElementForId")
    @VSOAllowedServerMode
    public AuthorizationElement getAuthorizationElementForId(String id) throws RemoteException, DunesServerException;

    /**
     * Requires the Admin right on the object with id "_ROOT" of type "VSOServer"; the same
     * restriction guards every insert, update and delete here.
     */
    @VSOMethodId("insertAuthorizationElement")
    @VSOAllowedServerMode
    @AccessRightsRestricted(value=AccessRightsActions.Admin,id="_ROOT",type="VSOServer")
    public AuthorizationElement insertAuthorizationElement(AuthorizationElement element) throws RemoteException, DunesServerException;

    @VSOMethodId("updateAuthorizationElement")
    @VSOAllowedServerMode
    @AccessRightsRestricted(value=AccessRightsActions.Admin,id="_ROOT",type="VSOServer")
    public void updateAuthorizationElement(AuthorizationElement element) throws RemoteException, DunesServerException;

    @VSOMethodId("deleteAuthorizationElement")
    @VSOAllowedServerMode
    @AccessRightsRestricted(value=AccessRightsActions.Admin,id="_ROOT",type="VSOServer")
    public void deleteAuthorizationElement(AuthorizationElement element) throws RemoteException, DunesServerException;

    /**
     * Called by AuthorizationReference.getAuthorizationElement when its cached element is empty.
     */
    @VSOMethodId("getAuthorizationElement")
    @VSOAllowedServerMode
    public AuthorizationElement getAuthorizationElement(AuthorizationReference reference) throws RemoteException, DunesServerException;

    @VSOMethodId("getAuthorizationReferenceForId")
    @VSOAllowedServerMode
    public AuthorizationReference getAuthorizationReferenceForId(String id) throws RemoteException, DunesServerException;

    @VSOMethodId("insertAuthorizationReference")
    @VSOAllowedServerMode
    @AccessRightsRestricted(value=AccessRightsActions.Admin,id="_ROOT",type="VSOServer")
    public AuthorizationReference insertAuthorizationReference(AuthorizationReference reference) throws RemoteException, DunesServerException;

    @VSOMethodId("updateAuthorizationReference")
    @VSOAllowedServerMode
    @AccessRightsRestricted(value=AccessRightsActions.Admin,id="_ROOT",type="VSOServer")
    public void updateAuthorizationReference(AuthorizationReference reference) throws RemoteException, DunesServerException;

    @VSOMethodId("deleteAuthorizationReference")
    @VSOAllowedServerMode
    @AccessRightsRestricted(value=AccessRightsActions.Admin,id="_ROOT",type="VSOServer")
    public void deleteAuthorizationReference(AuthorizationReference reference) throws RemoteException, DunesServerException;

    /**
     * Called by AuthorizationElement.getAuthorizationReferences, which then points each returned
     * reference back at the element.
     */
    @VSOMethodId("getAuthorizationReferences")
    @VSOAllowedServerMode
    public List<AuthorizationReference> getAuthorizationReferences(AuthorizationElement element) throws RemoteException, DunesServerException;
    
    /**
     * A same-named factory method is called by AuthorizationElementHelper with either a full type
     * such as "VC:VirtualMachine" or a plugin prefix ending in a colon such as "VC:".
     */
    @VSOMethodId("getAuthorizationReferencesForReturnType")
    @VSOAllowedServerMode
    public List<AuthorizationReference> getAuthorizationReferencesForReturnType(String returnType) throws RemoteException, DunesServerException;
      
}
