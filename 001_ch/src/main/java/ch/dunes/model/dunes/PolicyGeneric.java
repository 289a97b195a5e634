package ch.dunes.model.dunes;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.Attribute;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.xml.XmlPolicyContentReader;
import ch.dunes.model.dunes.xml.XmlPolicyContentWriter;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.ObjectCompare;
import ch.dunes.util.StringUtil;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for PolicyTemplate and Policy
 * objects.
 * The content of the Policy objects is exactly
 * the same as for PolicyTemplate.
 * 
 */
public abstract class PolicyGeneric extends DunesObject implements IPolicyContentHolder, IPolicyEventHolder, IDunesObjectContentHolder {
   
    /** Serial ID , this class is serializable over RMI & IIOP*/
    private static final long serialVersionUID = 1L;

    protected static final Logger log = LoggerFactory.getLogger(PolicyGeneric.class);
    
    /** Constant for unknown policy type */
    public static final int TYPE_ANY = 0;
    
    // extended parameters
    private transient PolicyContent policyContent;
    private transient Vector<PolicyItem> items = new Vector<>();
    private transient Vector events = new Vector();
    private transient Vector<Attribute> attributes = new Vector<Attribute>();	
    private transient boolean touched = false;
    
    // persistent parameters
    public String name;
    public String description;
    public int type;
    
    /**
     * Default ctor (need for marshalling).
     * 
     * @param id Object unique ID
     */
    public PolicyGeneric(String id) {
        super(id);
    }
    
    /**
     * Standard ctor.
     * 
     * @param factory Associated object factory
     * @param id Object unique ID
     */
    public PolicyGeneric(IObjectFactory factory, String id) {
        super(factory, id);
    }

    /**
     * Return the attached content object. This is the point
     * of linking the instance data to the model (reverse link).
     * 
     * @return Policy content
     */
    public PolicyContent getPolicyContent() {
        if (policyContent == null) {
            try {
                // The content is read once and parsed into items, events and attributes; server
                // errors are ignored and leave it null, so the next call tries again.
                policyContent = ((IDunesObjectFactory) getFactory()).getPolicyContent(this);
                if (policyContent != null) {
                    loadPolicyContent();
                }
            } catch (RemoteException e) {
            	IgnoredException.ignore(e);
            } catch (DunesServerException e) {
            	IgnoredException.ignore(e);
			}
        }
        return policyContent;
    }
    
    /**
     * Create an empty PolicyContent object
     * in this object.
     * 
     */
    public void initPolicyContent() {
        policyContent = new PolicyContent(getFactory(), getId());
        policyContent.setXmlContent(null);
    }

    /** {@inheritDoc} */
    @Override
	public synchronized void invalidate() {
        super.invalidate();
        // The collections are set to null here; the getters recreate empty ones.
        policyContent = null;
        items = null;
        events = null;
        attributes = null;
    }

    /**
     * Set the xml content and reload items, events and attributes from it.
     *
     * @param value xml content
     */
    public void setXmlContent(String value) {
        // getPolicyContent can return null if loading failed, and this line then throws
        // NullPointerException.
        getPolicyContent().setXmlContent(value);
        // The collections are reset before parsing so the reader fills fresh lists and not the
        // previous ones.
        items = new Vector<PolicyItem>();
        events = new Vector();
        attributes = new Vector<Attribute>();
        loadPolicyContent();
    }
    
    /** {@inheritDoc} */
    public abstract String getDunesObjectName();

    /** {@inheritDoc} */
    public Collection<PolicyItem> getPolicyItems() {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            if (items == null) {
                items = new Vector<PolicyItem>();
            }
            return items;
        }
    }

    /** {@inheritDoc} */
    public void setPolicyItems(Collection<PolicyItem> c) {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            if (c != null) {
                items = new Vector<PolicyItem>(c);
            } else {
                items = new Vector<PolicyItem>();
            }
            setTouched(true);
        }
    }

    /**
     * Check if content for this policy object
     * has been loaded using loadPolicyContent().
     * 
     * @return true or false
     */
    public boolean isContentLoaded() {
        return policyContent != null;
    }
    
    /**
     * check if content is loaded, if not -> load it !
     * 
     */
    protected void checkContentLoaded() {
        // This only checks whether the content object is present, so lists reset through
        // invalidate stay null while the content is still cached.
        if (policyContent == null) {
            loadPolicyContent();
        }
    }
    
    /**
     * Load the PolicyContent object associated
     * with this Policy.
     * 
     */
    public void loadContent() {
        loadContent(getFactory());
    }

    /**
     * Load the PolicyContent object associated
     * with this Policy.
     * 
     * @param factory A factory instance to use for server access.
     */
    public void loadContent(IObjectFactory factory) {
        if (policyContent == null) {
            loadPolicyContent((IVSOFactory) factory);
        }
    }
    
    /**
     * load xml content
     * 
     */
    public void loadPolicyContent() {
        loadPolicyContent((IVSOFactory) getFactory());
    }
    
    /**
     * loadPolicyContent
     *
     * @param factory Factory instance to use for server access.
     */
    public void loadPolicyContent(IVSOFactory factory) {
        if (policyContent == null) {
            try {
                policyContent = factory.getPolicyContent(this); 
            } catch (RemoteException e) {
            	IgnoredException.ignore(e);
            } catch (DunesServerException e) {
            	IgnoredException.ignore(e);
			}
        }
        // The reader always runs, even when the content is still null after a failed fetch.
        XmlPolicyContentReader reader = new XmlPolicyContentReader();
        reader.loadAndFillPolicyGeneric(this, true);
    }
    
    /**
     * Save the XML content of the policy generic.
     * 
     */
    public void savePolicyContent() {
        XmlPolicyContentWriter writer = new XmlPolicyContentWriter();
        try {
            // Remote errors are swallowed here; use saveContent when the caller needs to know that
            // saving failed.
            writer.savePolicyGeneric(this);
        } catch (RemoteException ex) {
        	IgnoredException.ignore(ex);
        }
    }

    /**
     * Save the XML content of the policy generic.
     * 
     * @throws DunesServerException
     * @throws RemoteException
     */
    public void saveContent() throws RemoteException, DunesServerException {
        XmlPolicyContentWriter writer = new XmlPolicyContentWriter();
        writer.savePolicyGeneric(this);
    }

    /** {@inheritDoc} */
    public void addPolicyItem(PolicyItem pi) {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            // The live list is returned, so items are only added once and get a back-reference to
            // this policy.
            if (!getPolicyItems().contains(pi)) {
                getPolicyItems().add(pi);
                pi.setPolicy(this);
                setTouched(true);
            } 
        }
    }

    /** {@inheritDoc} */
    public void removePolicyItem(PolicyItem pi) {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            getPolicyItems().remove(pi);
            pi.setPolicy(null);
            setTouched(true);
        }
    }

    /** {@inheritDoc} */
    public void removeEvent(PolicyEventDescriptor ped) {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            getEvents().remove(ped);
            ped.setItemHolder(null);
            setTouched(true);
        }
    }

    /** {@inheritDoc} */
    public void addEvent(PolicyEventDescriptor ped) {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            // Events are unique by name: an event with the same name is removed first, so the new
            // one replaces it.
            PolicyEventDescriptor already = getEventForName(ped.getName());
            if (already != null) {
                removeEvent(already);
            }
            getEvents().add(ped);
            ped.setItemHolder(this);
            setTouched(true);
        }
    }

    /** {@inheritDoc} */
    public PolicyEventDescriptor getEventForName(String key) {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            for (Iterator iter = getEvents().iterator(); iter.hasNext();) {
                PolicyEventDescriptor element = (PolicyEventDescriptor) iter.next();
                if (element.getName().equals(key)) {
                    return element;           
                }
            }
            return null;
        }
    }
    
    /** {@inheritDoc} */
    public Collection getEvents() {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            if (events == null) {
                events = new Vector();
            }
            return events;
        }
    }

    /** {@inheritDoc} */
    public void setEvents(Collection v) {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            if (v != null) {
                events = new Vector(v);
            } else {
                events = new Vector();
            }
            setTouched(true);
        }
        
    }

    /** {@inheritDoc} */
    public Collection<Attribute> getAttributes() {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            // A new empty list is stored and returned, so additions made to it are kept.
            if (attributes == null) {
            	attributes = new Vector<Attribute>();
            }
        	return attributes;
        }
    }

    /** {@inheritDoc} */
    public void setAttributes(Collection<Attribute> c) {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            if (c != null) {
                attributes = new Vector<Attribute>(c);
            } else {
                attributes = new Vector<Attribute>();
            }
            setTouched(true);
        }
    }

    /** {@inheritDoc} */
    public Attribute getAttributeForName(String key) {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            for  (java.util.Iterator iter = getAttributes().iterator(); iter.hasNext(); ) {
                Attribute att = (Attribute) iter.next();
                if (att.getName().equals(key)) {
                    return att;   
                }
            }
            return null;
        }
    }

    /** {@inheritDoc} */
    public void addAttributes(Attribute attrib) {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            Attribute already = getAttributeForName(attrib.getName());
            if (already != null) {
                // Attributes are unique by name; an attribute with the same name is replaced.
                getAttributes().remove(already);
            }
            getAttributes().add(attrib);
            setTouched(true);
        }
    }

    /** {@inheritDoc} */
    public void removeAttributes(Attribute attrib) {
        synchronized (getAccessLock()) {
            checkContentLoaded();
            getAttributes().remove(attrib);
            setTouched(true);
        }
    }

    /** {@inheritDoc} */
    public void reloadFrom(IModelObject other) {
        super.reloadFrom(other);
        if (other instanceof PolicyGeneric) {
            name = ((PolicyGeneric) other).name;
            description = ((PolicyGeneric) other).description;
            type = ((PolicyGeneric) other).type;
        }
    }
    
    /**
     * @return policy description
     */
    public String getDescription() {
        return this.description;
    }

    /** {@inheritDoc} */
    public String getName() {
        return this.name;
    }

    /**
     * @return policy type
     */
    public int getType() {
        return this.type;
    }

    /**
     * Set the policy description (truncated to 1024 characters).
     *
     * @param string policy description
     */
    public void setDescription(String string) {
        if (!ObjectCompare.equals(description, string)) {
            // Descriptions longer than 1024 characters are cut to 1024.
            description = StringUtil.truncate(string, 1024 /* DB_SCHEMA_FIELD_LENGTH_policy_description */);
            setTouched(true);
        }
    }

    /**
     * Set the policy name (truncated to 100 characters).
     *
     * @param string policy name
     */
    public void setName(String string) {
        if (!ObjectCompare.equals(name, string)) {
            // Names longer than 100 characters are cut to 100.
            name = StringUtil.truncate(string, 100 /* DB_SCHEMA_FIELD_LENGTH_policy_name */);
            setTouched(true);
        }
    }

    /**
     * Set the policy type.
     *
     * @param i policy type
     */
    public void setType(int i) {
        if (type != i) {
            type = i;
            setTouched(true);
        }
    }
    
    /**
     * @return true if the policy has been modified
     */
    public boolean isTouched() {
        return this.touched;
    }

    /**
     * Set the touched flag for this policy.
     * 
     * @param b true if touched, false otherwise
     */
    public void setTouched(boolean b) {
        touched = b;
    }
    
    /** {@inheritDoc} */
    public IDunesObjectContent getDunesObjectContent() {
        return getPolicyContent();
    }
    
    /** {@inheritDoc} */
    public void setDunesObjectContent(IDunesObjectContent content) {
        policyContent = (PolicyContent) content;
    }
    
    /**
     * Check for duplicate parameter name occurences.
     * Ignore the current tested parameter.
     *
     * @param original Tested parameter
     * @param newName Parameter name
     * @return true or false
     */
    public boolean checkDuplicateParameterName(IParameter original, String newName) {
        // Names are compared case-insensitively; false means a duplicate exists, and the tested
        // parameter is compared by identity so it is ignored.
        if (attributes != null) {
            for (IParameter param : attributes) {
                if (param != original) {
                    if (param.getName().equalsIgnoreCase(newName)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Return the PolicyItem for the given tag.
     *
     * @param tag PolicyItem tag
     * @return PolicyItem for tag or null
     */
    public PolicyItem forTag(String tag) {
        if (getPolicyItems() != null) {
            for (PolicyItem item : getPolicyItems()) {
                // The first item with the given tag wins; an item with a null tag throws
                // NullPointerException.
                if (item.getTag().equals(tag)) {
                    return item;
                }
            }
        }
        return null;
    }
}
