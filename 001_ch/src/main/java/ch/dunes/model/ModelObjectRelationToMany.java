package ch.dunes.model;

import java.io.ObjectStreamException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Relation holding many elements; the element list is transient, so it is rebuilt empty on
 * deserialization and has to be reloaded.
 */
public class ModelObjectRelationToMany<T>
    extends ModelObjectRelation<T>
{
    private static final long serialVersionUID = 1L;

    //must be initialized in readResolve()
    private transient List<T> elements = new Vector<T>();


    public synchronized List<T> getElements()
    {
        // user friendly (e.g. to do loop on elements of relation)
        assertLoaded();
        // Returns the live list, not a copy, so callers changing it change the relation directly.
        return elements;
    }


    public synchronized void setElements(List<T> elms)
    {
        // Clears in place rather than replacing the list, so any reference from getElements() sees
        // the new content; a null argument leaves it empty but still loaded.
        List<T> src = (elms != null) ? new Vector<T>(elms) : null;
        elements.clear();
        if (src != null)
            elements.addAll(src);
        markLoaded();
    }


    public synchronized void insertElement(T o)
    {
        // Not yet loaded means the full set is unknown, so an insert is dropped and a later load
        // is left to supply the element.
        if (isLoaded())
        {
            if (!elements.contains(o))
                elements.add(o);
        }
    }


    public synchronized void removeElement(T o)
    {
        if (isLoaded())
            elements.remove(o);
        // else nothing to remove, all assumed
    }


    /**
     * Deserialization skips field initializers, so without this the transient list would be null.
     */
    public Object readResolve() throws ObjectStreamException
    {
        //set to empty vector (was lost when
        // serialized, i.e. its new content is null !)
        elements = new Vector<T>();

        return this;
    }


    // iterates over the loaded elements
    public Iterator<T> iterator()
    {
        return getElements().iterator();
    }
}
