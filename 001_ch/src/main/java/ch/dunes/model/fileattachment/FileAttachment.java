package ch.dunes.model.fileattachment;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

/**
 * Represent an attachment in the dunes ecosystem
 * 
 * Normaly it is simply the content of a file with the mime type and an 
 * optional file name
 * 
 */
public class FileAttachment extends DunesObject {

   private static final long serialVersionUID = 1L;
   
   public String ownerId;
   
   public String name;
   
   public String mimeType;

   /**
    * Transient, so a deserialized copy starts with no content and contentLoaded false, and fetches
    * the bytes again through the factory on first access.
    */
   private transient byte[] content;
   
   private transient boolean contentLoaded = false;
   

   /**
    * Creates an attachment bound to the given factory
    * 
    * @param factory
    * @param id
    */
   public FileAttachment(IObjectFactory factory, String id) {
      super(factory, id);
   }

   public FileAttachment(String id) {
      super(id);
   }
   
   public String getDunesObjectName() {
      return "FileAttachment";
   }
   
   public String getMimeType() {
      return mimeType;
   }

   public void setMimeType(String mimeType) {
      this.mimeType = mimeType;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getOwnerId() {
      return ownerId;
   }

   public void setOwnerId(String ownerId) {
      this.ownerId = ownerId;
   }
   
   /**
    * Drops the cached content so it is loaded again on next access
    */
   @Override
   public void invalidate() {
      super.invalidate();
      this.contentLoaded = false;
      this.content = null;
   }

   /**
    * Load the content of the attachement
    * 
    * @param factory Remote interface to load resource
    */
   public void loadContent(IFileAttachmentFactory factory) {
      // The fetch runs at most once until invalidate(); a null result still counts as loaded and
      // is not fetched again.
      if (!contentLoaded) {
         try {
            this.content = factory.getFileAttachmentContent(getId());
            // Set only after a successful fetch, so a remote or server failure leaves the flag
            // false and the next call retries.
            contentLoaded = true;
         } catch (RemoteException e) {
            IgnoredException.ignore(e);
         } catch (DunesServerException e) {
            IgnoredException.ignore(e);
         }
      }
   }

   /**
    * Returns the content of the attachement
    * @return
    */
   public byte[] getContent() {
      // Casts the factory to IFileAttachmentFactory, so a factory of another type fails with
      // ClassCastException here.
      loadContent((IFileAttachmentFactory)getFactory());
      return content;
   }
   
   /**
    * Save the content attachement
    * @param data
    */
   public void setContent(byte[] data) throws DunesServerException 
   {
      // The new bytes are sent to the factory only; the cached content is left as it was until
      // invalidate() clears it.
      try 
      {
         ((IFileAttachmentFactory)getFactory()).putFileAttachmentContent(getId(), data);
      } 
      catch (RemoteException ex) 
      {
         throw new DunesServerException(ex);
      }
   }

}
