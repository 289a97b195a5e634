package ch.dunes.model.dunes;

import ch.dunes.util.ObjectCompare;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for elements that are contained in a Policy
 * object. Wraps the logic for handling events.
 * 
 */
public abstract class PolicyItem implements IPolicyEventHolder  {
	
	/**
	 * This lock guards only this item's event list and is separate from the access lock of the
	 * owning policy.
	 */
	protected transient Object accessLock = new Object();
    protected static final Logger log = LoggerFactory.getLogger(PolicyItem.class);

	private transient PolicyGeneric policyGeneric;
    private String tag;
    private String description;
    private Vector<PolicyEventDescriptor> events = new Vector<PolicyEventDescriptor>();

    /**
     * Standard ctor.
     * 
     * @param tag Item tag
     */
    public PolicyItem(String tag) {
        this.tag = tag;
    }

    /**
     * Setter for tag.
     * 
     * @param val new tag value
     */
    public void setTag(String val) {
        if (!ObjectCompare.equals(tag, val)) {
            this.tag = val;
            setPolicyTouched(true);
        }
    }

    /**
     * Getter for tag.
     *
     * @return tag
     */
    public String getTag() {
        return this.tag;
    }

    /**
     * Return the display name for the item.
     *
     * @return display name
     */
    public abstract String getDisplayName();
        
    /**
     * Getter for description.
     *
     * @return item description
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Setter for description.
     *
     * @param string item description
     */
    public void setDescription(String string) {
        if (!ObjectCompare.equals(description, string)) {
            this.description = string;
            setPolicyTouched(true);
        }
    }

    /**
     * Set the touched state of the policy.
     * 
     * @param flag touched flag
     */
    public void setPolicyTouched(boolean flag) {
        if (policyGeneric != null) {
            // The flag argument is ignored; the policy is always marked touched, and nothing
            // happens while the item has no policy.
            policyGeneric.setTouched(true);
        }
    }

    /** {@inheritDoc} */
    public void removeEvent(PolicyEventDescriptor ped) {
        synchronized (accessLock) {
            events.remove(ped);
            ped.setItemHolder(null);
            setPolicyTouched(true);
        }
    }

    /** {@inheritDoc} */
    public void addEvent(PolicyEventDescriptor ped) {
        synchronized (accessLock) {
            // Unlike PolicyGeneric.addEvent, events with the same name are not replaced, so
            // duplicates can exist.
            events.add(ped);
            ped.setItemHolder(this);
            setPolicyTouched(true);
        }
    }

    /** {@inheritDoc} */
    public PolicyEventDescriptor getEventForName(String key) {
        synchronized (accessLock) {
            for (Iterator iter = events.iterator(); iter.hasNext();) {
                PolicyEventDescriptor element = (PolicyEventDescriptor) iter.next();
                if (element.getName().equals(key)) {
                    return element;           
                }
            }
            return null;
        }
    }

    /** {@inheritDoc} */
    public Collection<PolicyEventDescriptor> getEvents() {
        synchronized (accessLock) {
            if (events == null) return new Vector<PolicyEventDescriptor>();
            // A copy is returned, so changes to it do not affect the item; use addEvent or
            // removeEvent instead.
            return new Vector<PolicyEventDescriptor>(events);
        }
    }

    /** {@inheritDoc} */
    public void setEvents(Collection<PolicyEventDescriptor> v) {
        synchronized (accessLock) {
            if (v != null) {
                events = new Vector<PolicyEventDescriptor>(v);
            } else {
                events = new Vector<PolicyEventDescriptor>();
            }
            setPolicyTouched(true);
        }
        
    }

    /**
     * returns the overlaying policygeneric (policy or policytemplate)
     * this item belongs to.
     * @return the policygeneric
     */
    public PolicyGeneric getPolicyGeneric() {
        return policyGeneric;
    }

    /**
     * Set the overlaying policygeneric (policy or policytemplate)
     * this item belongs to.
     * @param policyGeneric the policygeneric instance
     */
    public void setPolicy(PolicyGeneric policyGeneric) {
        // Only the back-reference is set; the item is not added to or removed from the policy's
        // list here.
        this.policyGeneric = policyGeneric;
    }
}
