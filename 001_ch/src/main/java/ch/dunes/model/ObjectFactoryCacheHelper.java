/*
 * Turns model objects from a factory into the single instance kept for each id in the factory's
 * registry. The two getOrRegister methods first copy the incoming object through serialization
 * when the factory is not remote, look up the id, and either refresh the already-registered object
 * from the copy or register the copy. The register and unregister helpers keep the id-to-object
 * cache consistent, so that one id maps to only one instance.
 */
package ch.dunes.model;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.client.IFactoryCaching;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.DunesServerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ObjectFactoryCacheHelper
{
    private ObjectFactoryCacheHelper()
    {

    }


    /**
     * A null collection gives an empty Vector. Otherwise the result keeps the input order, with
     * each element replaced by the registered instance for its id.
     */
    public static List<? extends IModelObject> getOrRegisterObjects
        (IObjectFactory factory, Collection original)
    {
        if (original == null)
            return new Vector();

        Vector<IModelObject> result = new Vector(original.size());

        Iterator iter = original.iterator();
        while (iter.hasNext())
        {
            // Every element must be an IModelObject, or this cast throws ClassCastException.
            IModelObject mo = (IModelObject) iter.next();

            // If cloning fails, the exception is ignored and the original object is used, so the
            // caller's instance may itself end up registered.
            try
            {
                //clone if called on server (not RMI)
                if (!factory.isRemote())
                    mo = serializeAndDeserializeObject(mo);
            }
            catch (Exception e)
                {IgnoredException.ignore(e);}

            IModelObject alreadyObject = null;
            try
            {
                alreadyObject = factory.getRegisteredObjectWithId(
                    mo.getId());

                //reset fields on same id instance
                // and in same class.
                // if this was first loading of
                // this object, would have be 'null'
                // was not yet registered.
                if (alreadyObject != null)
                {
                    //for a WorkflowToken, the local object is
                    // only reset when "mo" was updated more
                    // recently than alreadyObject.
                    if (alreadyObject instanceof WorkflowToken)
                    {
                        // Example: a registered token with time 100 and an incoming one with time
                        // 120 copies the fields over, but incoming 90 leaves the registered token
                        // as it is. The incoming object is cast without a check, so it must also
                        // be a WorkflowToken here.
                        if (((WorkflowToken) alreadyObject).
                             getLastUpdatedTime() < ((WorkflowToken) mo).
                              getLastUpdatedTime())
                            ObjectFactoryHelper.resetObject(alreadyObject, mo);
                    }
                    else
                        ObjectFactoryHelper.resetObject(alreadyObject, mo);
                }
            }
            catch (RemoteException e)
                {IgnoredException.ignore(e);}
            catch (DunesServerException e)
                {IgnoredException.ignore(e);}

            IModelObject added = null;
            IModelObject registered = null;
            if (alreadyObject == null)
            {
                //mo.register() will add mo to registered objects
                // with mo.getId() key.
                try
                {
                    mo.register(factory);
                    result.add(mo);
                    added = mo;
                    registered = mo;
                }
                catch (AlreadyRegisteredException e)
                {
                    IgnoredException.ignore(e);
                }
            }
            else
            {
                result.add(alreadyObject);
                added = alreadyObject;
                registered = null;
            }
        }

        return result;
    }


    /**
     * Makes a deep copy through Java serialization, so transient fields are not carried over and
     * come back at default values or as set by the class's readResolve.
     */
    private static IModelObject serializeAndDeserializeObject
        (IModelObject mo) throws IOException, ClassNotFoundException
    {
            //clone using serialization
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream objOut = new ObjectOutputStream(out);
            objOut.writeObject(mo);
            objOut.close();
            byte[] b = out.toByteArray();
            ObjectInputStream objIn = new ObjectInputStream(
                new ByteArrayInputStream(b));
            IModelObject obj = (IModelObject) objIn.readObject();
            objIn.close();
        return obj;
    }


    /**
     * Works like getOrRegisterObjects for one object, but always refreshes a registered instance
     * with resetObject, which copies the public, non-static, non-transient fields when both
     * objects have the same class. The result is null if the input is null or another instance
     * already holds the id.
     */
    public static <T extends IModelObject> T getOrRegisterObject
        (IObjectFactory factory, T original)
    {
        IModelObject result = null;
        IModelObject mo = original;
        IModelObject alreadyObject = null;

        if (mo == null)
            return null;

        try
        {
            //clone if called on server (not RMI)
            if (!factory.isRemote())
                mo = serializeAndDeserializeObject(mo);
        }
        catch (Exception e)
            {IgnoredException.ignore(e);}

        try
        {
            alreadyObject = factory.getRegisteredObjectWithId(
                mo.getId());

            //reset fields on same id instance
            // and in same class.
            if (alreadyObject != null)
            {
                ObjectFactoryHelper.resetObject(alreadyObject, mo);
            }
        }
        catch (RemoteException e)
            {IgnoredException.ignore(e);}
        catch (DunesServerException e)
            {IgnoredException.ignore(e);}

        if (alreadyObject == null)
        {
            try
            {
                //mo.register() will add mo to registered objects
                // with mo.getId() key.
                mo.register(factory);
                result = mo;
            }
            catch (AlreadyRegisteredException e)
            {
                IgnoredException.ignore(e);
            }
        }
        else
            result = alreadyObject;

        // The cast is unchecked. It holds because the result is either the copy of the T passed in
        // or the object registered under its id.
        return (T) result;
    }


    /**
     * Registering the same instance twice does nothing. A different instance under an id already
     * in use throws, and the cache keeps the first instance.
     */
    public static void registerObject(IFactoryCaching<IModelObject> objectCaching,
        IModelObject modelObject)
            throws AlreadyRegisteredException
    {
        String id = modelObject.getId();
        Object o = objectCaching.get(id);
        if (o != null)
        {
            // throw exception if I am not already registered
            // registering myself several time is not an error and is ignored
            if (o != modelObject)
                throw new AlreadyRegisteredException(id);
        }
        else
            objectCaching.put(id, modelObject);
    }


    /**
     * Removes the entry only if the cache holds this exact instance. An absent id or another
     * instance under the id throws NotRegisteredException.
     */
    public static void unregisterObject(IFactoryCaching<IModelObject> objectCaching,
        IModelObject modelObject)
            throws NotRegisteredException
    {
        String id = modelObject.getId();
        IModelObject mo = objectCaching.get(id);
        if (mo == modelObject)
            objectCaching.remove(id);
        else
            throw new NotRegisteredException(id);
    }


    public static void unregisterAll(IFactoryCaching<IModelObject> objectCaching)
    {
        // Loops over a snapshot of the cached values, so any removal that unregister() makes from
        // the cache does not disturb this loop.
        Vector objects = new Vector(objectCaching.values());
        Iterator iter = objects.iterator();
        while (iter.hasNext())
        {
            IModelObject mo = (IModelObject) iter.next();
            try
            {
                mo.unregister();
            }
            catch (NotRegisteredException e)
            {
                IgnoredException.ignore(e);
            }
        }
        // Empties the cache even for objects whose unregister() threw NotRegisteredException.
        objectCaching.clear();
    }
}
