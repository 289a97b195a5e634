package ch.dunes.model.presentation;

import ch.dunes.model.IParameter;
import ch.dunes.model.type.OgnlParameterChangeHelper;
import ch.dunes.util.CollectionCopyHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A group that has a description and a title and that can be composed by
 * {@link PresentationElement} like {@link PresentationParameter} and
 * {@link PresentationGroup}.
 * 
 */
public class PresentationGroup extends PresentationElement implements Cloneable {

    /** the goup's title. */
    private String                    title;
    /** the group's description. */
    private String                    description;
    /** the group's subelements. */
    private List<PresentationElement> elements = new Vector<PresentationElement>();

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Sets the group's description. The description should descibe the groups
     * usage.
     * 
     * @param description
     *            the description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the number of elements within this group.
     */
    public int getElementCount() {
        // The list can be null only after setElements(null); an empty group and a null list both
        // count 0.
        if (elements == null) {
            return 0;
        }
        return elements.size();
    }

    /**
     * Gets this group's subelements.
     */
    public List<PresentationElement> getElements() {
        // Returns the live list, so callers that add or remove through it change this group
        // directly.
        return this.elements;
    }

    /**
     * Sets the this group's subelements.
     * 
     * @param elements
     *            the new list of subelements for this group.
     */
    public void setElements(List<PresentationElement> elements) {
        // Stores the given list itself, not a copy; null is accepted and the add methods recreate
        // a Vector on demand.
        this.elements = elements;
    }

    /**
     * Adds an element at the given index of the group's subelements.
     * 
     * @param el
     *            the element to add.
     * @param index
     *            the index to add the element at.
     */
    public void addElement(PresentationElement el, int index) {
        // Recreates the list if setElements(null) cleared it; add(index, el) then throws
        // IndexOutOfBoundsException unless index is between 0 and the size.
        if (elements == null) {
            elements = new Vector<PresentationElement>();
        }
        elements.add(index, el);
    }


    /**
     * Adds an element to the group's end of subelements.
     * 
     * @param el
     *            the element added at end.
     */
    public void addElement(PresentationElement el) {
        if (elements == null) {
            elements = new Vector<PresentationElement>();
        }
        elements.add(el);
    }

    /**
     * Inserts an element at given index.
     * 
     * @param index
     *            the stated index.
     * @param element
     *            the element to be inserted.
     * @throws IndexOutOfBoundsException
     *             if specified index is invalid.
     */
    public void insertElement(int index, PresentationElement element) {
        // Same as addElement(el, index) with the arguments swapped; kept so both call orders work.
        if (elements == null) {
            elements = new Vector<PresentationElement>();
        }
        elements.add(index, element);
    }

    /**
     * Removes the passed element from this group.
     * 
     * @param el
     *            the element to be removed.
     */
    public void removeElement(PresentationElement el) {
        // Removes only the first element equal to el; a null list is a no-op.
        if (elements != null) {
            elements.remove(el);
        }
    }

    /**
     * Gets the group's tile.
     * 
     * @return the group's title.
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Sets the group's title.
     * 
     * @param title
     *            the new title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Finds the parent of a given PresentationElement
     * 
     * @param pe
     *            the presentation element to find the parent for
     * @return the parent of the given presentation element or null if there is
     *         no parent or the element is not part of the presentation.
     */
    public PresentationGroup findParent(PresentationElement pe) {
        return findParent(this, pe);
    }

    /**
     * Helper method for finding the parent of a given PresentationElement
     * 
     * @param group
     *            the current root element to scan the elements for the parent.
     * @param pe
     *            the presentation element to search.
     * 
     * @return the parent of given pe or null if there is no parent pe is not
     *         part of the group.
     */
    private PresentationGroup findParent(PresentationGroup group, PresentationElement pe) {
        // Depth-first search in list order: a direct child match wins before any subgroup is
        // searched, so with duplicates the first parent found is returned.
        PresentationGroup current = group;
        List<PresentationElement> subElements = current.getElements();

        if (subElements != null) {
            for (PresentationElement element : subElements) {
                // Compares with equals on the stored element, so a null entry in the list would
                // throw here while a null pe simply never matches.
                if (element.equals(pe)) {
                    // found it...
                    return current;
                } else if (element instanceof PresentationGroup) {
                    PresentationGroup found = findParent((PresentationGroup) element, pe);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sets the reference of the PresentationParameters to null, recursing into
     * subgroups.
     */
    protected void clearScriptModuleParameters() {
        // Locks on the list object itself, which is a Vector by default, so iteration cannot
        // interleave with Vector's own synchronized mutations.
        if (getElements() != null) {
            synchronized (getElements()) {
                for (PresentationElement element : getElements()) {
                    if (element instanceof PresentationParameter) {
                        ((PresentationParameter) element).setParameter(null);
                    } else if (element instanceof PresentationGroup) {
                        ((PresentationGroup) element).clearScriptModuleParameters();
                    }
                }
            }
        }
    }

    /**
     * Removes all presentationParameters where parameter is null, recursing
     * into subgroups.
     */
    protected void removeEmptyParameters() {
        if (getElements() != null) {
            synchronized (getElements()) {
                // Removal goes through the iterator; calling remove on the list inside this loop
                // would throw ConcurrentModificationException.
                for (Iterator<PresentationElement> iter = getElements().iterator(); iter.hasNext();) {
                    PresentationElement element = iter.next();
                    if (element instanceof PresentationParameter) {
                        if (((PresentationParameter) element).getParameter() == null) {
                            // Only parameters whose reference is null are dropped; empty subgroups
                            // stay in place.
                            iter.remove();
                        }
                    } else if (element instanceof PresentationGroup) {
                        ((PresentationGroup) element).removeEmptyParameters();
                    }
                }
            }
        }
    }

    @Override
    public Object clone() {
        PresentationGroup n = new PresentationGroup();
        n.description = description;
        // Subelements are deep-copied so editing the clone's tree leaves this group untouched.
        n.elements = CollectionCopyHelper.deepCopy(elements);
        n.title = title;

        // copy qualifiers
        n.copyQualifierFrom(this);
        return n;
    }
    
    /**
     * Inspects if a given PresentationElement is anywhere in the tree
     * of this group.
     * 
     * @param pe
     *            the presentation element to search for.
     * @return true if given presentation element is in tree below this group
     *         and false otherwise.
     */
    public boolean containsElement(PresentationElement pe) {
        if (getElements() == null) {
            return false;
        }
        // search local
        for (PresentationElement elm : getElements()) {
            // A group counts as containing itself only if it appears in its own subtree; the root
            // is not compared with pe.
            if (elm.equals(pe)) {
                return true;
            }
            if (elm instanceof PresentationGroup) {
                boolean found = ((PresentationGroup) elm).containsElement(pe);
                if (found) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getPresentationType() {
        return "__presentationGroup";
    }

    
    @Override
    public void parameterHasChanged(IParameter oldValue, IParameter parameter) {
        // Only descriptions holding an expression marker "${" are rewritten, so plain text never
        // goes through the OGNL helper.
        if (description != null && description.contains("${")) {
            description = OgnlParameterChangeHelper.computeStringForParameterChange(description, oldValue, parameter, true);
        }

    }

}
