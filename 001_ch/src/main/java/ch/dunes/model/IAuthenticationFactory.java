/*
 * Declares three remote queries about how one user relates to an IAccessRightsOwner: whether the
 * user owns it, whether the user holds one access right, and the full ClientObjectAccessRights
 * over it.
 */
package ch.dunes.model;

import ch.dunes.model.annotation.VSOAllowedServerMode;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.ar.ClientObjectAccessRights;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.users.VSOUser;

import java.rmi.RemoteException;

public interface IAuthenticationFactory
{


    @VSOMethodId("isOwnedByUser")
    @VSOAllowedServerMode
    boolean isOwnedByUser(IAccessRightsOwner obj , VSOUser user) 
        throws RemoteException;


    /**
     * The right is passed as a single char code, and this declaration does not fix which values
     * are valid.
     */
    @VSOMethodId("hasAccessRights")
    @VSOAllowedServerMode
    boolean hasAccessRights(IAccessRightsOwner obj , VSOUser user, char accessRight) 
        throws RemoteException;


    @VSOMethodId("getAccessRightsOver")
    @VSOAllowedServerMode
    ClientObjectAccessRights getAccessRightsOver(IAccessRightsOwner obj , VSOUser user) 
        throws RemoteException;


}
