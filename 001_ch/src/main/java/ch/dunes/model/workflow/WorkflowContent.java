/*
 * Persistent holder of a workflow's XML definition and owning workflow id, with a lazily loaded
 * content signature. The signature is fetched through the object's own factory on first access, or
 * explicitly through loadContentSignature with a caller-supplied factory. Every signature read or
 * write except hasContentSignature synchronizes on the relation object. getDataToSign exposes the
 * XML bytes, and getParentObjectHandle points back to the owning workflow by id.
 */
package ch.dunes.model.workflow;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.ModelObjectRelationToOne;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectFactory;

/**
 * This bean is internaly used to persist a WorkflowContent object
 */
public class WorkflowContent extends DunesObject implements IDunesObjectContent, IContentApproval {

    private static final long serialVersionUID = 4L;
	public String workflowId;
    public String xmlContent;
    public String obfuscationOwner;

    /**
     * Serves as both the lock and the holder for the signature; lazy loading is driven by its
     * needLoading state.
     */
    private final ModelObjectRelationToOne<ContentSignature> contentSignature = new ModelObjectRelationToOne<ContentSignature>();

    public WorkflowContent(String id) {
        super(id);
    }

    public WorkflowContent(IObjectFactory factory, String id) {
        super(factory, id);
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String aPolicyId) {
        workflowId = aPolicyId;
    }

    public String getXmlContent() {
        return xmlContent;
    }

    public void setXmlContent(String val) {
        xmlContent = val;
    }

    public String getObfuscationOwner() {
        return obfuscationOwner;
    }

    public void setObfuscationOwner(String oo) {
        obfuscationOwner = oo;
    }

    /**
     * returns "WorkflowContent"
     */
    public String getDunesObjectName() {
        return "WorkflowContent";
    }

    /**
     * Set all references references to dunes object to null
     * After calling this method the dunes object is in a "clean" state
     */
    public void invalidate() {
        // Resets only the signature relation; the XML and id fields are left untouched.
        contentSignature.invalidate();
    }

    public ContentSignature getContentSignature() {
        synchronized (contentSignature) {
            if (contentSignature.needLoading()) {
                // Without a factory the signature cannot be fetched lazily, so such callers must
                // call loadContentSignature first.
                if (getFactory() == null) {
                    throw new IllegalStateException("Factory not set for content, unable to get content signature, use loadContentSignature()");
                } else {
                    try {
                        contentSignature.setObject(((IDunesObjectFactory)getFactory()).getContentSignature(getId()));
                    } catch (Exception ex) {
                        // A failed fetch is swallowed, so the method then returns whatever the
                        // relation holds, possibly null.
                        IgnoredException.ignore(ex);
                    }
                }
            }
            return contentSignature.getObject();
        }
    }

    public void setContentSignature(ContentSignature value) {
        synchronized (contentSignature) {
            contentSignature.setObject(value);
            if (value != null) {
                // Stamps the signature with this content's id, tying it to this object.
                value.setDunesObjectId(getId());
            }
        }
    }

    public void loadContentSignature(IObjectFactory factory) {
        synchronized (contentSignature) {
            try {
                contentSignature.setObject(((IDunesObjectFactory)factory).getContentSignature(getId()));
            } catch (Exception ex) {
                // Unlike the lazy getter, a failed load leaves the relation explicitly holding
                // null.
                contentSignature.setObject(null);
            }
        }
    }

    public boolean hasContentSignature() {
        // Reads the current value without triggering a load, so it reports false until the
        // signature has been fetched or set.
        return (contentSignature.getObject() != null);
    }

    public byte[] getDataToSign() {
        if (xmlContent != null) {
            // Encoded with the platform default charset; null XML yields null rather than an empty
            // array.
            return xmlContent.getBytes();
        }
        return null;
    }

	public ModelObjectHandle getParentObjectHandle() {
		// The parent is addressed by the type name "Workflow" and workflowId, so that id must be
		// set for the handle to resolve.
		return new ModelObjectHandle("Workflow", workflowId);
	}	
}
