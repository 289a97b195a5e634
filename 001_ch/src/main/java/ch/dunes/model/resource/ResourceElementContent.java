/*
 * Holds the byte content of one resource element together with its checksum and a lazily loaded
 * content signature. The signature is fetched by this object's id through the factory, and any
 * failure leaves it null for a retry. The bytes to sign are the raw content array itself, and the
 * parent handle points back to the owning element through resourceElementId.
 */
package ch.dunes.model.resource;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectFactory;

/**
 * The ResourceElementContent class is the content of the ResourceElement
 */
public class ResourceElementContent extends DunesObject
  implements IDunesObjectContent, IContentApproval {
  private static final long serialVersionUID = 2;

  /**
   * The id of the owning element; getParentObjectHandle builds its handle from this field.
   */
  public String resourceElementId;
  public String obfuscationOwner;
  public byte[] content;
  public String checksum;
  
  /**
   * Transient and null until it is loaded or set; invalidate clears it.
   */
  protected transient ContentSignature contentSignature;
  
  public ResourceElementContent(String id) {
    super(id);
  }

  public ResourceElementContent(IObjectFactory factory, String id) {
    super(factory, id);
  }

  /**
   * @typeCoercion java.lang.String
   */
  public String getResourceElementId() {
    return resourceElementId;
  }
  
  public void setResourceElementId(String aResEltId) {
    resourceElementId = aResEltId;
  }

  /**
   * @typeCoercion java.lang.String
   */
  public String getObfuscationOwner() {
    return obfuscationOwner;
  }
  
  public void setObfuscationOwner(String value) {
    obfuscationOwner = value;
  }
  
  /**
   * @typeCoercion byte[]
   */
  public byte[] getContent() {
    return content;
  }
  
  public void setContent(byte[] value) {
    content = value;
  }

  public void setChecksum(String checksum) {
    this.checksum = checksum;
  }

  /**
   * @name getChecksum
   * @description Returns the checksum of this.
   * @typeCoercion string
   * @return String
   */
  public String getChecksum() {
    return checksum;
  }

  @Override
  public String getDunesObjectName() {
    return "ResourceElementContent";
  }

  @Override
  public void invalidate() {
    super.invalidate();
    contentSignature = null;
  }

  /**
   * type      : DUNE.CONTENT_SIGNATURE
   */
  @Override
  public ContentSignature getContentSignature() {
    // The signature is looked up by this content's own id. After a failure it stays null, so the
    // next call retries.
    if(contentSignature == null) {
      try {
        contentSignature = ((IDunesObjectFactory)getFactory()).getContentSignature(getId());
      } catch (Exception ex) {
        IgnoredException.ignore(ex);
      }
    }
    return contentSignature;
  }

  @Override
  public void setContentSignature(ContentSignature value) {
    // A non-null signature is stamped with this content's id, which ties it to this object.
    contentSignature = value;
    if(contentSignature != null) {
      contentSignature.setDunesObjectId(getId());
    }
    
  }

  @Override
  public void loadContentSignature(IObjectFactory factory) {
    // Uses the given factory instead of getFactory(), and does nothing once a signature is cached.
    if(contentSignature == null) {
      try {
        contentSignature = ((IDunesObjectFactory)factory).getContentSignature(getId());
      } catch (Exception ex) {
        IgnoredException.ignore(ex);
      }
    }
    
  }

  @Override
  public boolean hasContentSignature() {
    // Checks only the cache without loading, so this returns false until getContentSignature,
    // loadContentSignature or the setter fills it.
    return contentSignature != null;
  }

  @Override
  public byte[] getDataToSign() {
    // Returns the content array itself, so any change to those bytes after signing changes the
    // data being signed.
    return content;
  }

  /**
   * @name getParentObjectHandle
   * @description Returns the parent object handle.
   * @return ModelObjectHandle
   */
  @Override
  public ModelObjectHandle getParentObjectHandle() {
    return new ModelObjectHandle(ResourceElement.OBJECT_NAME, this.resourceElementId);
  }
}
