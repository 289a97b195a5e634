/*
 * Holds a persistent resource element, made of plain metadata fields plus transient caches for its
 * content, category, version history and category path. Each lazy getter asks the factory only
 * while its cache is empty, ignores any exception and returns null on failure, so a later call
 * tries again. The transient fields are not serialized, so a deserialized copy reloads them
 * through the factory. invalidate empties every cache, and the next getter call fetches fresh
 * data. Version content is the element archived to a Base64 ZIP by ResourceElementArchiver.
 */
package ch.dunes.model.resource;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.ICategoryPath;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IOperationsVerifier;
import ch.dunes.model.IPackageable;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectContentHolder;
import ch.dunes.model.dunes.IDunesObjectFactory;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.StringUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;

/**
 * The ResourceElement class represents a persistent resourceelement.
 */
public class ResourceElement extends DunesObject implements IPackageable, IVersionable, IDunesObjectContentHolder, ICategoryPath, IOperationsVerifier{

  
  private static final long serialVersionUID = 2;
  
  public static final String OBJECT_NAME = "ResourceElement";
  /**
   * These public fields are serialized and form the persistent state; the transient fields below
   * are rebuilt on demand.
   */
  public String name;
  public String categoryId;
  public String mimeType; 
  public String version;
  public String description;
  public long contentSize;
  
  /**
   * A null value means "not loaded yet"; getResourceElementContent, loadContent and
   * isContentLoaded all rely on that.
   */
  protected transient ResourceElementContent content;
  private transient ResourceElementCategory category;
  protected transient VersionHistory versionHistory;
  /**
   * A separate flag is needed because a null history can be a valid loaded result; without it
   * every call would go back to the factory.
   */
  protected transient boolean versionHistoryLoaded = false;
  private transient String categoryPath;

  /**
   * Not transient, so this field survives serialization and is also written into the archive by
   * ResourceElementArchiver.
   */
  private String allowedOperations;

  public ResourceElement(String anId) {
    super(anId);
  }
  
  public ResourceElement(IObjectFactory aFactory, String anId) {
    super(aFactory, anId);
  }
  
  /**
   * @typeCoercion java.lang.String
   */
  public String getName() {
    return name;
  }
  
  public void setName(String value) {
    // Values are cut to 100 characters, so a 150-character name is stored as its first 100.
    name = StringUtil.truncate(value, 100);
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String value) {
    description = StringUtil.truncate(value, 1024);
  }
  
  /**
   * @typeCoercion java.lang.String
   */
  public String getMimeType() {
    return mimeType;
  }

  public void setMimeType(String value) {
    mimeType = StringUtil.truncate(value, 100);
  }

  /**
   * @typeCoercion java.lang.Number
   */
  public long getContentSize() {
    return contentSize;
  }
  
  public void setContentSize(long value) {
    contentSize = value;
  }
  
  public String getResourceElementCategoryId() {
    return categoryId;
  }

  public void setResourceElementCategoryId(String value) {
    categoryId = value;
  }

  /**
   * type      : DUNE.VSO_RESOURCE_CATEGORY
   */
  public ResourceElementCategory getResourceElementCategory() {
    // The cache fills only on success; after a failure it stays null, so the next call repeats the
    // remote lookup.
    if (category == null) {
      try {
        category = ((IResourceElementFactory)getFactory()).getResourceElementCategory(this);
      } catch (Exception ex) {
        IgnoredException.ignore(ex);
      }
    }
    return category;
  }
  
  /**
   * A null value leaves categoryId unchanged, while a non-null value overwrites it. The cached
   * path is cleared in both cases so getCategoryPath recomputes it against the new category.
   */
  public void setResourceElementCategory(ResourceElementCategory value) {
    category = value;
    if (value != null) {
      categoryId = value.getId();
    }
    categoryPath = null;
  }
  
  /**
   * type      : DUNE.VSO_RESOURCE_CONTENT
   */
  public ResourceElementContent getResourceElementContent() {
    // Loads through getFactory(), whereas loadContent(IObjectFactory) loads through the factory it
    // is given.
    if(content == null) {
      try {
        content = ((IResourceElementFactory)getFactory()).getResourceElementContent(this);
      } catch(Exception ex) {
        IgnoredException.ignore(ex);
      }
    }
    return content;
  }
  
  public void setResourceElementContent(ResourceElementContent aContent) {
    this.content = aContent;
  }

  @Override
  public IDunesObjectContent getDunesObjectContent() {
    return getResourceElementContent();
  }

  @Override
  public void loadContent(IObjectFactory factory) {
    // Does nothing if content is already cached, so stale content stays until invalidate or
    // setResourceElementContent replaces it.
    if(content == null) {
      try {
        content = ((IResourceElementFactory)factory).getResourceElementContent(this);
      } catch(Exception ex) {
        IgnoredException.ignore(ex);
      }
    }
  }

  @Override
  public void setDunesObjectContent(IDunesObjectContent aContent) {
    // The cast throws ClassCastException for any content that is not a ResourceElementContent.
    this.setResourceElementContent((ResourceElementContent)aContent);
  }

  @Override
  public String getVersion() {
    return version;
  }
  
  @Override
  public void setVersion(String value) {
    version = value;
  }

  @Override
  public String getPackageableId() {
    return getId();
  }

  /**
   * type      : DUNE.VSO_RESOURCE_VERSION_HISTORY
   */
  @Override
  public VersionHistory getVersionHistory() {
    // The first call triggers the load; later calls return the cached value, which may be null.
    loadVersionHistory(getFactory());
    return versionHistory;
  }
  
  /**
   * @typeCoercion java.lang.String
   */
  @Override
  public String getVersionContent() {
    // Builds the archive anew on every call, which can load the content, and turns the checked
    // IOException into an unchecked one.
    try {
      return new ResourceElementArchiver().archiveBase64(this);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void setVersionHistory(VersionHistory value) {
    // The history is marked as loaded even when it is null, so loadVersionHistory will not query
    // the factory afterwards. A non-null history is stamped with this element's id.
    versionHistory = value;
    if(versionHistory != null) {
      versionHistory.setDunesObjectId(getId());
    }
    versionHistoryLoaded = true;
  }

  @Override
  public void loadVersionHistory(IObjectFactory factory) {
    // If the factory throws, the flag stays false and the next call retries the load.
    if(!versionHistoryLoaded) {
      try {
        versionHistory = ((IDunesObjectFactory)factory).getVersionHistory(getId());
        versionHistoryLoaded = true;
      } catch(Exception ex) {
        IgnoredException.ignore(ex);
      }
    }
  }

  @Override
  public void invalidate() {
    super.invalidate();
    content = null;
    category = null;
    if(versionHistory != null) {
      versionHistory.invalidate();
    }
    versionHistory = null;
    versionHistoryLoaded = false;
    categoryPath = null;
  }

  @Override
  public String getDunesObjectName() {
    return OBJECT_NAME;
  }
  
  /**
   * @method
   * @name storeResource
   * @description Store content of resourceElement to a stream.
   * @param out
   *          stream to the destination of the content.
   * @throws IOException
   */
  public void store(OutputStream out) throws IOException {
    // This may load the content from the factory, and when the content's bytes are null it writes
    // nothing.
    if (getResourceElementContent().getContent() != null) {
      out.write(getResourceElementContent().getContent());
    }
  }

  /**
   * @method
   * @name isContentLoaded
   * @description Check if resource element content is loaded
   * @return true if content is loaded, else false
   */
  public boolean isContentLoaded() {
    return content != null;
  }

  /**
   * initialize an empty content.
   */
  public void initContent() {
    // Replaces any cached content with a new, unsaved content object, so isContentLoaded becomes
    // true without a factory call.
    content = new ResourceElementContent("");
  }

  /**
   * @method
   * @name loadContent
   * @description Load resource element content
   */
  public void loadContent() {
    loadContent(getFactory());
  }

  /**
   * Save content in the database.
   * @throws DunesServerException 
   */
  public void saveContent() throws RemoteException, DunesServerException {
    ((IResourceElementFactory)getFactory()).updateResourceElementWithContent(this, content);
  }
  
  /**
   * Synchronized so that concurrent callers compute the path once per cache fill; the setter and
   * invalidate reset it to null.
   */
  @Override
  public synchronized String getCategoryPath() {
    if(categoryPath == null) {
      categoryPath = ResourceElementHelper.getCategroyPath(this);
    }
    return categoryPath;
  }
  
  /**
   * @name getAccessRightsParent
   * @description Returns the parent as IAccessRightsOwner.
   * @return IAccessRightsOwner
   */
  @Override
  public IAccessRightsOwner getAccessRightsParent() {
    // Returns null when the category cannot be loaded.
    return getResourceElementCategory();
  }

  /**
   * @name getParentObjectHandle
   * @description Returns the parent object handle.
   * @return ModelObjectHandle
   */
  @Override
  public ModelObjectHandle getParentObjectHandle() {
    // Builds the handle from categoryId alone, so no category lookup is needed.
    return new ModelObjectHandle(ResourceElementCategory.OBJECT_NAME, this.getResourceElementCategoryId());
  }

  @Override
  public String getAllowedOperations() {
    return allowedOperations;
  }

  @Override
  public void setAllowedOperations(String allowedOperatios) {
      this.allowedOperations = allowedOperatios;
  }



}
