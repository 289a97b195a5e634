/*
 * Holds a package's content as an XML string together with the id of its owning package. Signature
 * data is fetched lazily from the object factory. What gets signed is the bytes of the XML. The
 * signature is transient and cleared by invalidate, so getContentSignature fetches it again
 * afterwards. The parent handle points to the package through packageId.
 */
package ch.dunes.model.pkg;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectFactory;

public class PackageContent extends DunesObject implements IDunesObjectContent, IContentApproval {
    private static final long serialVersionUID = 3L;

    /**
     * Holds the id of the parent package
     */
    public String packageId;

    /**
     * Null for content created by Package.initPackageContent; getDataToSign then returns null.
     */
    public String xmlContent;

    protected transient ContentSignature contentSignature;

    public PackageContent(String id) {
        super(id);
    }

    public PackageContent(IObjectFactory factory, String id) {
        super(factory, id);
    }

    /**
     * Method getPackageId.
     * 
     * @return String
     */
    public String getPackageId() {
        return packageId;
    }

    /**
     * Method setPackageId.
     * 
     * @param aPackageId
     *            String to set
     */
    public void setPackageId(String aPackageId) {
        this.packageId = aPackageId;
    }

    /**
     * Returns the xmlContent.
     * 
     * @return String
     */
    public String getXmlContent() {
        return xmlContent;
    }

    /**
     * Method setXmlContent.
     * 
     * @param newCont
     *            String to set
     */
    public void setXmlContent(String newCont) {
        this.xmlContent = newCont;
    }

    @Override
    public String getDunesObjectName() {
        return "PackageContent";
    }

    @Override
    public void invalidate() {
        this.contentSignature = null;
    }

    @Override
    public ContentSignature getContentSignature() {
        // Fetches the signature from this object's own factory, which must be an
        // IDunesObjectFactory; any exception is swallowed, null is returned, and the next call
        // tries again.
        if (this.contentSignature == null) {
            try {
                contentSignature = ((IDunesObjectFactory) getFactory()).getContentSignature(getId());
            } catch (Exception ex) {
                IgnoredException.ignore(ex);
            }
        }
        return this.contentSignature;
    }

    /*
     * (non-Javadoc)
     * @see
     * ch.dunes.model.dunes.IContentApproval#setContentSignature(ch.dunes.model.dunes.ContentSignature
     * )
     */
    @Override
    public void setContentSignature(ContentSignature aSignature) {
        // Stamps this content's id onto the signature so that it refers back to this object;
        // passing null just clears it.
        this.contentSignature = aSignature;
        if (this.contentSignature != null) {
            this.contentSignature.setDunesObjectId(this.getId());
        }
    }

    @Override
    public void loadContentSignature(IObjectFactory aFactory) {
        // Same lookup as getContentSignature but through the given factory and with no result; it
        // does nothing if a signature is already cached.
        if (this.contentSignature == null) {
            try {
                contentSignature = ((IDunesObjectFactory) aFactory).getContentSignature(getId());
            } catch (Exception ex) {
                IgnoredException.ignore(ex);
            }
        }
    }

    @Override
    public boolean hasContentSignature() {
        // Checks only the cached field and never fetches, so it stays false until a signature is
        // loaded or set.
        return (this.contentSignature != null);
    }

    @Override
    public byte[] getDataToSign() {
        if (this.xmlContent != null) {
            // getBytes uses the platform default charset, so the signed bytes depend on it.
            return this.xmlContent.getBytes();
        } else {
            return null;
        }
    }

    /*
     * (non-Javadoc)
     * @see ch.dunes.model.dunes.DunesObject#getParentObjectHandle()
     */
    @Override
    public ModelObjectHandle getParentObjectHandle() {
        // The handle names type "Package" with packageId.
        return new ModelObjectHandle("Package", packageId);
    }

}
