package ch.dunes.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectFactoryHelper
{
    // reference to the logger
    protected static final Logger s_log = LoggerFactory.getLogger(ObjectFactoryHelper.class);

    private ObjectFactoryHelper()
    {
    }


    /**
     * Copies field values from db into local in place, so existing references to local see the new
     * state; objects of different classes are left untouched.
     */
    public static void resetObject(IModelObject local, IModelObject db)
    {
        if (local == null || db == null)
            return;

        if (!local.getClass().equals(db.getClass()))
        {
            // just for debug
            s_log.debug("**** Try to reset object of different class !!! *****");
            s_log.debug("Local  class : " + local.getClass() + " - " + local + " CL : " + local.getClass().getClassLoader());
            s_log.debug("Other class : " + db.getClass() + " - " + db + " CL : " + db.getClass().getClassLoader());
            s_log.debug("******************************************************");
            return;
        }

        // copy all public, non static, non transient fields
        Field fields[] = local.getClass().getFields();
        for (int i = 0; i < fields.length; i++)
        {
            int mod = fields[i].getModifiers();
            if (!Modifier.isTransient(mod) &&
                !Modifier.isStatic(mod) &&
                Modifier.isPublic(mod))
            {
                try
                {
                    s_log.trace("**** Updating fields : " + fields[i].getName() + " -- " + local.getClass());
                    // A failure on one field is logged and the loop goes on, so a partial update
                    // is possible.
                    Object valueDb = fields[i].get(db);
                    Object valueLocal = fields[i].get(local);

                        // Fields that are already equal are not written, which keeps the trace log
                        // to real changes.
                        if (!objectEquals(valueDb, valueLocal))
                        {
                            s_log.trace("**** Updated !!!!");
                            fields[i].set(local, valueDb);
                        }
                }
                catch (Exception e)
                {
                    s_log.error("Update field error : ", e);
                }
            }
        }
    }


    /**
     * compare a value from the database object with a value from the local
     *  object to see if an update is necessary.<br>
     * take care of possible null fields, and returns true if two objects
     *  are equal.
     * @param db value from the database object.
     * @param local value from the local object.
     * @return false if local is different from db, true if they are
     *         equals, <br> two null references are equals.
     */
    public static boolean objectEquals(Object db, Object local)
    {
        if (db == null)
                return local == null;
        if (local == null)
                return false;
        return db.equals(local);
    }
}
