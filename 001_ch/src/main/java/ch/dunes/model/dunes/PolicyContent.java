package ch.dunes.model.dunes;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectHandle;

/**
 * PolicyContent object.
 * This object holds the xml content of a policy
 * instance.
 * 
 */
public class PolicyContent extends DunesObject implements IDunesObjectContent, IContentApproval {
    
    /** Serial ID, this class is serializable over RMI and IIOP*/
    private static final long serialVersionUID = 5L;
    public String parentObjectId;
    public String xmlContent;
    public String obfuscationOwner;
    public String parentObjectType; 

    protected transient ContentSignature contentSignature;

    /**
     * Ctor (used for marshalling).
     * 
     * @param id Object id
     */
    public PolicyContent(String id) {
        super(id);
    }
    
    /**
     * Standard ctor.
     * 
     * @param factory Object factory
     * @param id Object id
     */
    public PolicyContent(IObjectFactory factory, String id) {
        super(factory, id);
    }

    /** {@inheritDoc} */
    public void invalidate() {
        // Only the cached signature is dropped, so the next getContentSignature call fetches it
        // from the server again.
        contentSignature = null;
    }

    /**
     * Return the id of the policy.
     *
     * @return policy id
     */
    public String getParentObjectId() {
        return parentObjectId;
    }

    /**
     * Set the policy-id for this PolicyContent.
     *
     * @param aPolicyId policy id
     */
    public void setParentObjectId(String aPolicyId) {
        this.parentObjectId = aPolicyId;
    }

    /**
     * {@inheritDoc}
     */
    public String getParentObjectType() {
        return this.parentObjectType;
    }

    /**
     * {@inheritDoc}
     */
    public void setParentObjectType(String type) {
        this.parentObjectType = type;
    }

    /**
     * Return the xml content for this policy instance.
     *
     * @return xml policy content
     */
    public String getXmlContent() {
        return xmlContent;
    }

    /**
     * Set xml content for this policy instance.
     *
     * @param val xml policy content
     */
    public void setXmlContent(String val) {
        this.xmlContent = val;
    }

    /**
     * Return a userid that has been set to
     * obfuscate the xml content.
     * 
     * @return Obfuscation owner user identifier
     */
    public String getObfuscationOwner() {
        return obfuscationOwner;
    }

    /**
     * Set a user as the owner of the obfuscation of this xml data.
     * 
     * @param oo Owner of obfuscation
     */
    public void setObfuscationOwner(String oo) {
        obfuscationOwner = oo;
    }

    /** {@inheritDoc} */
    public String getDunesObjectName() {
        return "PolicyContent";
    }

    /** {@inheritDoc} */
    public ContentSignature getContentSignature() {
        if (contentSignature == null) {
            try {
                // Failures are swallowed, so callers must expect null both for "no signature" and
                // for a failed lookup.
                contentSignature = ((IDunesObjectFactory) getFactory()).getContentSignature(getId());
            } catch (Exception ex) {
                IgnoredException.ignore(ex);
            }
        }
        return contentSignature;
    }

    /** {@inheritDoc} */
    public void setContentSignature(ContentSignature value) {
        this.contentSignature = value;
        if (contentSignature != null) {
            // A signature passed in is bound to this object's id, so it always refers to this
            // content.
            this.contentSignature.setDunesObjectId(getId());
        }
    }

    /** {@inheritDoc} */
    public void loadContentSignature(IObjectFactory factory) {
        // Unlike getContentSignature, this uses the factory given by the caller and not the one
        // attached to this object.
        if (contentSignature == null) {
            try {
                contentSignature = ((IDunesObjectFactory) factory).getContentSignature(getId());
            } catch (Exception ex) {
            	IgnoredException.ignore(ex);
            }
        }
    }

    /** {@inheritDoc} */
    public boolean hasContentSignature() {
        return contentSignature != null;
    }

    /** {@inheritDoc} */
    public byte[] getDataToSign() {
        if (xmlContent != null) {
            // The platform default charset is used, so the signed bytes can differ between JVMs
            // with different default encodings.
            return xmlContent.getBytes();
        }
        return null;
    }
     
    /** {@inheritDoc} */
    public ModelObjectHandle getParentObjectHandle(Object context) {
        // The context is cast to String and used as the parent object type; any other type throws
        // ClassCastException.
        if (context != null) {
            return new ModelObjectHandle((String) context, parentObjectId);
        }
        // also supply default object type if none is available
        return new ModelObjectHandle(Policy.DUNES_OBJECT_NAME, parentObjectId);
    }

    /** {@inheritDoc} */
    public ModelObjectHandle getObjectHandle() {
        // The parent type is passed as the third handle argument, so it may be null when it was
        // never set.
        return new ModelObjectHandle(getDunesObjectName(), getId(), parentObjectType);
    }
}
