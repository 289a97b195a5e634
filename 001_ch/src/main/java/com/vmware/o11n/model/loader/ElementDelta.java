package com.vmware.o11n.model.loader;

/**
 * One change of a refresh: an element (or a problem status) that was added, removed or updated.
 */
public class ElementDelta {

    public static enum Type {
	Added, Removed, Updated
    }

    private final Type type;

    private final Object element;

    public ElementDelta(Type type, Object element) {
	this.type = type;
	this.element = element;
    }

    public Type getType() {
	return type;
    }

    public Object getElement() {
	return element;
    }

    public String toString() {
	return type + " : " + element;
    }
}
