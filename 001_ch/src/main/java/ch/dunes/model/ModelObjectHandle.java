/*
 * Holds an immutable object type and id, plus an optional context, as a light reference to a model
 * object. Equality and hash code use only the type and id, so handles that differ only in context
 * are equal and collide as map keys; an instance of a subclass never equals an instance of this
 * class.
 */
package ch.dunes.model;

import java.text.MessageFormat;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ModelObjectHandle {

    private final String objectType;

    private final String objectId;
    
    private final Object context;

    /**
     * The two-argument form leaves the context null.
     */
    public ModelObjectHandle(String objectType, String objectId) {
    	this(objectType, objectId, null);
    }
    
    public ModelObjectHandle(String objectType, String objectId, Object context) {
        super();
        this.objectType = objectType;
        this.objectId = objectId;
        this.context = context;
    }

    public String getType() {
        return objectType;
    }

    public String getId() {
        return objectId;
    }

    public Object getContext() {
        return context;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(31, 13).append(objectType).
                append(objectId).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) { return false; }
        if (obj == this) { return true; }
        if (obj.getClass() != getClass()) { return false; }
        ModelObjectHandle rhs = (ModelObjectHandle) obj;
        return new EqualsBuilder().append(objectType, rhs.objectType)
                .append(objectId, rhs.objectId).
                isEquals();
    }

    @Override
    public String toString() {
        // For type Workflow and id 42 this yields (type=Workflow, id=42).
        return MessageFormat.format("(type={0}, id={1})", objectType, objectId);
    }
}
