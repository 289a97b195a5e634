package ch.dunes.model.dunes;

import ch.dunes.model.IObjectFactory;

import java.util.Collection;

/**
 * Abstract base class for a 'category' in a tree.
 * 
 * @param <T> Type of the category.
 */
public abstract class DunesCategory<T> extends DunesObject {

    /**
     * T is the type of both the parent and the subcategories, so a tree is built from categories
     * of one type.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * 
     * @param factory The object factory.
     * @param id The id of the DO.
     */
    public DunesCategory(IObjectFactory factory, String id) {
        // Both constructors only pass through to DunesObject. Subclasses supply parent, objects
        // and subcategories.
        super(factory, id);
    }

    /**
     * Constructor.
     * 
     * @param id The id of the DO.
     */
    public DunesCategory(String id) {
        super(id);
    }

    /**
     * Set parent.
     * 
     * @param parent The parent to set.
     */
    public abstract void setParent(T parent);

    /**
     * Get name.
     * 
     * @return The name of a DO.
     */
    @Override
    public abstract String getName();

    /**
     * Get objects.
     * 
     * @return The list of objects of this category.
     */
    public abstract Collection<? extends DunesObject> getObjects();

    /**
     * Get the list of subcategories.
     * 
     * @return The subcategories.
     */
    public abstract Collection<T> getSubcategories();
}
