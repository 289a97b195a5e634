/*
 * Accumulates the net change for each element during one refresh as a single Added, Removed or
 * Updated ElementDelta. The map is keyed by the element object. add, remove, unremove and update
 * each merge a new event into any entry already present, so the getters report the combined
 * outcome rather than the sequence of events.
 */
package com.vmware.o11n.model.loader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RefreshDelta {

    private Map<Object, ElementDelta> deltas = new HashMap<Object, ElementDelta>();

    private final ModuleLoader moduleLoader;

    public RefreshDelta(ModuleLoader moduleLoader) {
	this.moduleLoader = moduleLoader;
    }

    public Collection<ElementDelta> getAddedElements() {
	return getElements(ElementDelta.Type.Added);
    }

    public Collection<ElementDelta> getRemovedElements() {
	return getElements(ElementDelta.Type.Removed);
    }

    public Collection<ElementDelta> getUpdatedElements() {
	return getElements(ElementDelta.Type.Updated);
    }

    /**
     * Returns a fresh list on each call, whereas getAffectedElements returns a read-only view of
     * the live map values.
     */
    private Collection<ElementDelta> getElements(ElementDelta.Type type) {
	Collection<ElementDelta> filteredDeltas = new ArrayList<ElementDelta>();
	for (ElementDelta delta : deltas.values()) {
	    if (delta.getType() == type) {
		filteredDeltas.add(delta);
	    }
	}
	return filteredDeltas;
    }

    public Collection<ElementDelta> getAffectedElements() {
	return Collections.unmodifiableCollection(deltas.values());
    }

    public ModuleLoader getModuleLoader() {
	return moduleLoader;
    }

    public boolean isEmpty() {
	return deltas.isEmpty();
    }

    /**
     * An element added earlier in this delta and now removed leaves no entry at all; in every
     * other case it is recorded as Removed.
     */
    protected void remove(Object element) {
	ElementDelta existingDelta = deltas.remove(element);
	if (existingDelta == null || existingDelta.getType() != ElementDelta.Type.Added) {
	    deltas.put(element, new ElementDelta(ElementDelta.Type.Removed, element));
	}
    }

    /**
     * Re-adding an element already marked Removed or Updated records Updated; a new element, or
     * one already Added, stays Added.
     */
    protected void add(Object element) {

	ElementDelta existingDelta = deltas.remove(element);
	if (existingDelta != null && existingDelta.getType() != ElementDelta.Type.Added) {
	    deltas.put(element, new ElementDelta(ElementDelta.Type.Updated, element));
	} else {
	    deltas.put(element, new ElementDelta(ElementDelta.Type.Added, element));

	}
    }

    /**
     * Cancels only a pending Removed entry; Added and Updated entries are left as they are.
     */
    protected void unremove(Object element) {
	ElementDelta existingDelta = deltas.get(element);
	if (existingDelta!=null && existingDelta.getType() == ElementDelta.Type.Removed) {
	    deltas.remove(element);
	}
    }

    /**
     * Entries move from the old element's key to the new one. Example: if old was Added here and
     * new has no entry, new is stored as Added and old's entry disappears. If new already has an
     * entry, old's entry is left untouched.
     */
    protected void update(Object oldElement, Object newElement) {
	if (oldElement == null) {
	    add(newElement);
	    return;
	} else {
	    ElementDelta existingDelta = deltas.remove(newElement);
	    if (existingDelta != null) {
		switch (existingDelta.getType()) {
		case Added:
		    // keep as is
		    deltas.put(newElement, existingDelta);
		    break;
		case Removed:
		case Updated:
		    // downgrade to an update
		    deltas.put(newElement, new ElementDelta(ElementDelta.Type.Updated, newElement));
		    break;
		default:
		    break;
		}
	    } else {
		existingDelta = deltas.remove(oldElement);
		if (existingDelta != null && existingDelta.getType() == ElementDelta.Type.Added) {
		    // an element added in this delta stays added
		    deltas.put(newElement, new ElementDelta(ElementDelta.Type.Added, newElement));
		} else {
		    deltas.put(newElement, new ElementDelta(ElementDelta.Type.Updated, newElement));
		}
	    }
	}
    }

    public String toString() {
	StringBuilder buf = new StringBuilder();
	buf.append("Refresh Delta {\n");
	for (ElementDelta elementDelta : deltas.values()) {
	    buf.append('\t').append(elementDelta).append('\n');
	}
	buf.append('}');
	return buf.toString();
    }

}
