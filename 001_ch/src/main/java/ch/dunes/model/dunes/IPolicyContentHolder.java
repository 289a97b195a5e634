/*
 * Declares an object holding policy items and named attributes, each with get, replace, add and
 * remove operations. It also has methods to report whether its content has been loaded, to load
 * that content and to save it.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.Attribute;

import java.util.Collection;

public interface IPolicyContentHolder {

    public abstract Collection<PolicyItem> getPolicyItems();

    public abstract void setPolicyItems(Collection<PolicyItem> items);

    public abstract void addPolicyItem(PolicyItem item);

    public abstract void removePolicyItem(PolicyItem item);

    public abstract Collection<Attribute> getAttributes();

    public abstract Attribute getAttributeForName(String name);

    public abstract void setAttributes(Collection<Attribute> attributes);

    public abstract void addAttributes(Attribute attr);

    public abstract void removeAttributes(Attribute attr);

    public abstract boolean isContentLoaded();

    /**
     * Pairs with isContentLoaded, which reports whether this load has already happened.
     */
    public abstract void loadPolicyContent();

    public abstract void savePolicyContent();

}
