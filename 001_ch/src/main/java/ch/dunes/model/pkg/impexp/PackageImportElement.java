package ch.dunes.model.pkg.impexp;

import ch.dunes.model.URIGenerator;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectContentHolder;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.pkg.CategoryElement;
import ch.dunes.model.tagging.TagInstance;
import ch.dunes.util.URI;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * The element for one import element, containing all informations to import:
 * the object, its content, version history, signature, categories and tags.
 * The matching object in the factory is kept in factoryObject.
 * 
 * 
 */

public class PackageImportElement implements Serializable {

	/** The serial version id */
	private static final long serialVersionUID = 3L;

	/** The original id on the exporting system */
	private String id;

	/** The element which should imported */
	private DunesObject toImportObject;

	/**
	 * The content of the element which should imported
	 */
	private transient IDunesObjectContent toImportContent;

	/** The linked VersionHistory */
	private VersionHistory toImportVersionHistory;

	/** The linked Content Signatur */
	private ContentSignature toImportSignature;

	/** The category stack and information */
	private CategoryElement[] toImportCategories;

	/** The tags to import */
	private List<TagInstance> toImportTags;

	/** is it signed */
	private boolean signed;

	/** is it verified */
	private boolean verified;

	/** is it crypted */
	private boolean crypted;

	/** the element which is equal in the factory */
	private transient DunesObject factoryObject;

	/** Import this element or not */
	private boolean importIt;

	/**
	 * Create a dummy object, which sets all flags to their default values
	 */
	public PackageImportElement() {
	}

	/**
	 * Create a simple PackageImportElement out of a PacakgeelementEntry
	 * 
	 * @param realEntry
	 *            The entry
	 * @param signed
	 *            Is it signed
	 * @param verified
	 *            Is it verified
	 */
	public PackageImportElement(PackageElementEntry realEntry, boolean signed,
			boolean verified) {
		// The entry builds the object first; content, version history and signature are then taken
		// from it according to which interfaces it implements, and stay null otherwise.
		toImportObject = realEntry.createDunesObject();
		if (toImportObject instanceof IDunesObjectContentHolder) {
			toImportContent = ((IDunesObjectContentHolder) toImportObject)
					.getDunesObjectContent();
		}
		// Only versionable objects carry a history; for others toImportVersionHistory remains
		// null.
		if (toImportObject instanceof IVersionable) {
			toImportVersionHistory = ((IVersionable) toImportObject)
					.getVersionHistory();
		}

		if (toImportObject instanceof IContentApproval) {
			toImportSignature = ((IContentApproval) toImportObject)
					.getContentSignature();
		}

		// The category stack is stored as given, not copied; getUniqueCategoryName later relies on
		// it having at least one entry.
		toImportCategories = realEntry.getCategoryStack();
		this.signed = signed;
		this.verified = verified;
	}

	/**
	 * Sets the object to be imported
	 * 
	 * @param duno
	 *            The DunesObject to import
	 */
	public void setToImportObject(DunesObject duno) {
		// Content is refreshed only when the new object is a content holder; otherwise the
		// previous toImportContent is kept, not cleared. Version history and signature are never
		// updated here.
		toImportObject = duno;
		if (toImportObject instanceof IDunesObjectContentHolder) {
			toImportContent = ((IDunesObjectContentHolder) toImportObject)
					.getDunesObjectContent();
		}
	}

	/**
	 * The object which is like this to import. Created with a factory
	 * 
	 * @return the object in the factory, which should be equal with the
	 *         toImportobject (except id's)
	 */
	public DunesObject getFactoryObject() {
		return factoryObject;
	}

	/**
	 * Set the object in the factory which is like this to import
	 * 
	 * @param factoryObject
	 *            the object in the factory
	 */
	public void setFactoryObject(DunesObject factoryObject) {
		// Transient, like toImportContent, so both are null after deserialization and have to be
		// set again.
		this.factoryObject = factoryObject;
	}

	/**
	 * Returns the id of this element. This is the internal id of the exporting
	 * system
	 * 
	 * @return the id in the foreign system
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the importing id. This is the id from the exporting system
	 * 
	 * @param value
	 *            The id to set
	 */
	public void setId(String value) {
		id = value;
	}

	/**
	 * Is it signed?
	 * 
	 * @return true if signed
	 */
	public boolean isSigned() {
		return signed;
	}

	/**
	 * Sets the signed flag
	 * 
	 * @param signed
	 *            the flag
	 */
	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	/**
	 * Returns the categories of the object to imported.
	 * 
	 * @return the category stack first ist first in the tree
	 */
	public CategoryElement[] getToImportCategories() {
		return toImportCategories;
	}

	/**
	 * Set the categories to import
	 * 
	 * @param toImportCategories
	 *            the path to be stored
	 */
	public void setToImportCategories(CategoryElement[] toImportCategories) {
		this.toImportCategories = toImportCategories;
	}

	/**
	 * Returns the content of the "original" object. This contentobject is the
	 * content to import.
	 * 
	 * @return The DunesObjectContent of the object
	 */
	public IDunesObjectContent getToImportContent() {
		return toImportContent;
	}

	/**
	 * Set the toimport content
	 * 
	 * @param toImportContent
	 *            the content to imported
	 */
	public void setToImportContent(IDunesObjectContent toImportContent) {
		this.toImportContent = toImportContent;
	}

	/**
	 * Returns the object which is the imported object
	 * 
	 * @return The object to import
	 */
	public DunesObject getToImportObject() {
		return toImportObject;
	}

	/**
	 * Returns the version history of the object which should imported
	 * 
	 * @return The version history
	 */
	public VersionHistory getToImportVersionHistory() {
		return toImportVersionHistory;
	}

	/**
	 * Set the versionhostory which should imported
	 * 
	 * @param toImportVersionHistory
	 *            the versioHIstoryto import
	 */
	public void setToImportVersionHistory(VersionHistory toImportVersionHistory) {
		this.toImportVersionHistory = toImportVersionHistory;
	}

	/**
	 * Get if the element is verified.
	 * 
	 * @return true if verified otherwise false
	 */
	public boolean isVerified() {
		return verified;
	}

	/**
	 * Set the verified flag
	 * 
	 * @param verified
	 *            true if verified
	 */
	public void setVerified(boolean verified) {
		this.verified = verified;

	}

	/**
	 * Check if it was crypted or not
	 * 
	 * @return true iff it was crypted
	 */
	public boolean isCrypted() {
		return crypted;
	}

	/**
	 * Set the crypted flag
	 * 
	 * @param flag
	 *            the value to be set
	 */
	public void setCrypted(boolean flag) {
		crypted = flag;
	}

	/**
	 * Creates a displayable string of the categories for using in dialogs
	 * 
	 * @return a concatenated string of the categories
	 */
	public String getCategoryDisplay() {
		// Names are joined in stack order with " / ", e.g. categories A, B, C give "A / B / C"; a
		// null stack gives an empty string, while a null element in the array throws.
		StringBuffer buffer = new StringBuffer();
		if (toImportCategories != null) {
			for (int i = 0; i < toImportCategories.length; i++) {
				CategoryElement ce = toImportCategories[i];
				buffer.append(ce.getName());
				if (i < toImportCategories.length - 1) {
					buffer.append(" / ");
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Import it or not.
	 * 
	 * @return true if we should import it
	 */
	public boolean isImportIt() {
		return importIt;
	}

	/**
	 * Set if we should import it or not
	 * 
	 * @param importIt
	 *            true if we should import it
	 */
	public void setImportIt(boolean importIt) {
		this.importIt = importIt;
	}

	/**
	 * Return the unique category name for this import element
	 * 
	 * @return returns the name of the first Category. Is used as module name
	 *         for script modules
	 */
	public String getUniqueCategoryName() {
		// Requires a non-null, non-empty category stack; a null stack throws NullPointerException
		// and an empty one ArrayIndexOutOfBoundsException.
		return getToImportCategories()[0].getName();
	}

	/**
	 * get the imported signature
	 * 
	 * @return the signature to import
	 */
	public ContentSignature getToImportSignature() {
		return toImportSignature;
	}

	/**
	 * Sets the signature for import.
	 * 
	 * @param toImportSignature
	 *            the signature to import, may be null
	 */
	public void setToImportSignature(ContentSignature toImportSignature) {
		this.toImportSignature = toImportSignature;
	}

	/**
	 * Returns the uri which is later imported
	 * 
	 * @return the addressvalue
	 * @throws UnsupportedEncodingException
	 */
	public URI getToImportUri() throws UnsupportedEncodingException {
		DunesObject fObject = getToImportObject();
		// Script modules get a URI built from id, module name and the first category as module, so
		// they depend on a category stack being present; all other objects use the generic
		// conversion.
		if (fObject instanceof ScriptModule) {
			String module = getUniqueCategoryName();
			String actionName = ((ScriptModule) fObject).getName();
			return (URIGenerator.createUriForScriptModule(fObject.getId(),
					actionName, module));
		} else {
			return URIGenerator.toUri(fObject);
		}
	}

	/**
	 * Set the tags which should be stored to this element
	 * 
	 * @param tags
	 *            The tags to set
	 */
	public void setToImportTags(List<TagInstance> tags) {
		toImportTags = tags;
	}

	/**
	 * Get the tags which are to be imported
	 * 
	 * @return The tags to import as a list of tags
	 */
	public List<TagInstance> getToImportTags() {
		return toImportTags;
	}

	/**
	 * Returns the type as string of this element
	 * 
	 * @return the type
	 */
	public String getType() {
		// Throws NullPointerException when no object to import has been set, as after the
		// no-argument constructor.
		return toImportObject.getDunesObjectName();
	}

}
