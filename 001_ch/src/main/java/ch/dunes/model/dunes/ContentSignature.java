package ch.dunes.model.dunes;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectHandle;

/**
 * Content signature for a DunesObject
 */
public class ContentSignature extends DunesObject {

    private static final long serialVersionUID = 2L;

    /**
     * Id of the signed object, also used as the target of getParentObjectHandle.
     */
    private String dunesObjectId;
    /**
     * Raw signature bytes, null when the signed content had no data to sign.
     */
    public byte[]   signature;
    /**
     * Name of the signing certificate. ContentSignatureHelper parses it as an X.500 name and looks
     * the certificate up by it.
     */
    public String   signatureOwner;

    /**
     * Constructor
     */
    public ContentSignature(String anId) {
        super(anId);
    }

    /**
     * Constructor
     */
    public ContentSignature(IObjectFactory aFactory, String anId) {
        super(aFactory, anId);
    }

    /**
     * Get dunes object id.
     * @return the id
     */
    public String getDunesObjectId() {
        return dunesObjectId;
    }

    /**
     * Set dunes object id.
     * @param value the value to set
     */
    public void setDunesObjectId(String value) {
        this.dunesObjectId = value;
    }

    /**
     * Get signature.
     */
    public byte[] getSignature() {
        return signature;
    }

    /**
     * Set signature.
     */
    public void setSignature(byte[] value) {
        this.signature = value;
    }

    /**
     * Get signature owner.
     */
    public String getSignatureOwner() {
        return signatureOwner;
    }

    /**
     * Set signature owner.
     */
    public void setSignatureOwner(String value) {
    	this.signatureOwner = value;
    }
    
    @Override
    public String getDunesObjectName() {
        return "ContentSignature";
    }

    /**
     * Overwritten to do nothing.
     */
    @Override
    public void invalidate() {
    	// nothing to do
    }
    
    /**
     * Overwritten to return a handle pointing directly to parent.
     */
    @Override
	public ModelObjectHandle getParentObjectHandle() {
    	// Only the id of the signed object is given; the first handle argument is null.
    	return new ModelObjectHandle(null, getDunesObjectId());
	}
}
