/*
 * Declares remote create, read, update and delete for CustomProperty objects, plus a listing of
 * every key a property may use. Each method's VSOMethodId equals its own name, each carries the
 * bare VSOAllowedServerMode marker, and each may fail with RemoteException or
 * DunesServerException.
 */
package ch.dunes.model;

import ch.dunes.model.annotation.VSOAllowedServerMode;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;

public interface ICustomPropertyFactory
{


    @VSOMethodId("getCustomPropertyForId")
    @VSOAllowedServerMode
    CustomProperty getCustomPropertyForId(String id) 
        throws RemoteException, DunesServerException;


    /**
     * Unlike update and delete, insert hands back a CustomProperty, so callers get the inserted
     * result from the return value.
     */
    @VSOMethodId("insertCustomProperty")
    @VSOAllowedServerMode
    CustomProperty insertCustomProperty(CustomProperty newCustomProperty) 
        throws RemoteException, DunesServerException;


    @VSOMethodId("updateCustomProperty")
    @VSOAllowedServerMode
    void updateCustomProperty(CustomProperty modifiedCustomProperty) 
        throws RemoteException, DunesServerException;


    @VSOMethodId("deleteCustomProperty")
    @VSOAllowedServerMode
    void deleteCustomProperty(CustomProperty cp) 
        throws RemoteException, DunesServerException;


    @VSOMethodId("getAllCustomPropertyPossibleKeys")
    @VSOAllowedServerMode
    Collection<String> getAllCustomPropertyPossibleKeys() 
        throws RemoteException, DunesServerException;


}
