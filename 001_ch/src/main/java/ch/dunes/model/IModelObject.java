package ch.dunes.model;

import ch.dunes.util.IDHolder;

import java.io.Serializable;

/**
 * The <code>IModelObject</code> interface defines the methods for a Dunes model
 * object.
 */

public interface IModelObject extends Serializable, IDHolder
{

    /**
     * Returns the id for this object.
     * 
     * @return the object id
     */
    @Override
    String getId();

    /**
     * Returns the factory assigned to this model object
     * 
     * @return the registered factory this object belongs to
     */
    IObjectFactory getFactory();

    /**
     * Lifecycle methods: register binds the object to one factory and fails if already bound,
     * unregister fails if not bound.
     */
    public void invalidate();

    /**
     * Refreshes this object's state from another instance, typically the same object fetched
     * again.
     */
    public void reloadFrom( IModelObject fromObject );

    /**
     * Throws AlreadyRegisteredException when the object is already held by a factory.
     */
    public void register( IObjectFactory byFactory )
        throws AlreadyRegisteredException;

    public void unregister()
        throws NotRegisteredException;
    
    /**
     * Gets the lightweight <code>ModelObjectHandle</code> associated with this model object.
     * 
     * @return the model object handle
     */
    public ModelObjectHandle getObjectHandle();
    
    /**
     * Gets the lightweight <code>ModelObjectHandle</code> of the parent.
     * 
     * @param relationshipPropertyPath the relationship property name from parent to its
     *        children.
     * @return the parent's model object handle.
     */
    public ModelObjectHandle getParentObjectHandle(Object relationshipPropertyPath);
}
