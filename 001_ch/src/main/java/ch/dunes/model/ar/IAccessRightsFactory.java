package ch.dunes.model.ar;

import ch.dunes.model.annotation.VSOAllowedServerMode;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.security.annotations.AccessRightsActions;
import com.vmware.o11n.security.annotations.AccessRightsRestricted;

import java.rmi.RemoteException;
import java.util.Collection;

/**
 * Factory used by the client to perform access rights related functions.
 *
 */
public interface IAccessRightsFactory {

    /**
     * Return a list of access rights for the given owner.
     *
     * @param ownerId
     * @return a Collection of access rights
     */
    @VSOAllowedServerMode
    @VSOMethodId(value = "getAccessRights")
    public Collection getAccessRights(String ownerId) throws RemoteException, DunesServerException;

    /**
     * Insert and return a new access rights object to the database.
     *
     * @return the created AccessRights
     */
    @VSOMethodId(value = "insertAccessRights")
    @VSOAllowedServerMode
    @AccessRightsRestricted(AccessRightsActions.Admin)
    public AccessRights insertAccessRights(AccessRights object) throws
        RemoteException, DunesServerException;

    /**
     * Update the given AccessRights object in the database.
     */
    @VSOMethodId(value = "updateAccessRights")
    @VSOAllowedServerMode
    @AccessRightsRestricted(AccessRightsActions.Admin)
    public void updateAccessRights(AccessRights object) throws
        	RemoteException,
        	DunesServerException;

    /**
     * Delete the given AccessRights object from the Database.
     */
    @VSOMethodId(value = "deleteAccessRights")
    @VSOAllowedServerMode
    @AccessRightsRestricted(AccessRightsActions.Admin)
    public void deleteAccessRights(AccessRights object) throws
        	RemoteException,
         	DunesServerException;

}
