package ch.dunes.model;

import ch.dunes.model.users.VSOUser;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

/**
 * The <code>IObjectFactory</code> interface defines the methods for object factories.
 * 
 */
public interface IObjectFactory
{

    /**
     * Registers the given object in the local cache. If the object was not registered before,
     * requesting it by id would result in a server call with the expectancy of retrieving that same
     * object.
     * 
     * @param object the model object to be registered
     * @throws AlreadyRegisteredException if an object with the same id has already been registered
     */
    public void registerObject( IModelObject object )
        throws AlreadyRegisteredException, RemoteException, DunesServerException;

    /**
     * Unregisters the given object
     * 
     * @param object the model object to be unregistered
     * @throws NotRegisteredException - if the object isn't registered yet
     */
    public void unregisterObject( IModelObject object )
        throws NotRegisteredException, RemoteException, DunesServerException;

    /**
     * Unregisters all objects
     */
    public void unregisterAll()
        throws RemoteException, DunesServerException;

    /**
     * Checks if an object with the given id has already been registered
     * 
     * @param id the id of the searched object
     * @return true if an object has already been registered, false otherwise
     */
    public boolean hasRegisteredObjectWithId( String id )
        throws RemoteException, DunesServerException;

    /**
     * Returns the registered object with the given id
     * 
     * @param id the id of the searched object
     * @return the registered object with the given id, null if no such object has been registered
     */
    public IModelObject getRegisteredObjectWithId( String id )
        throws RemoteException, DunesServerException;

    /**
     * True when this factory forwards calls to a server rather than serving them locally.
     */
    public boolean isRemote()
        throws RemoteException, DunesServerException;

    /**
     * Returns true if session has been invoked from webbrowser
     * 
     * @return true if web factory is used
     */
    public boolean isWebFactory()
        throws RemoteException;

    /**
     * Checks if the current user can answer to an input.
     */
    public boolean canAnswer( VSOUser user, WorkflowInput input )
        throws RemoteException;
}
