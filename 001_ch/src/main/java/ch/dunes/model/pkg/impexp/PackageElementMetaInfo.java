/*
 * Holds lightweight metadata for one package element offered for import: id, type, name, version,
 * category path, signature details and an import flag. Callers fill it through setters.
 * getToImportObject hands out an inner proxy that reads id, name, version, type and history
 * straight from this instance, so later setter calls show through proxies already handed out. The
 * signature and its owner are kept in step whichever is set first. The remaining import accessors
 * return null or false here.
 */
package ch.dunes.model.pkg.impexp;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IPackageable;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.pkg.CategoryElement;
import ch.dunes.model.tagging.TagInstance;
import ch.dunes.util.URI;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * This class provides some metadata (name, type) describing a package element.
 */
public class PackageElementMetaInfo implements IPackageImportElement {

	private String id;
	private String type;
	private String signatureOwner;
	private String name;
	private String version;

	/**
	 * Whether this element is chosen for import; it is set and read only through the two
	 * accessors.
	 */
	private boolean importIt;
	/**
	 * Category names joined with "/" by setCategories; returned both as the display name and as
	 * the unique category name.
	 */
	private String categoryPath;
	
	private DunesObject factoryObject;
	
	/**
	 * Starts as a history built with an empty string until setToImportVersionHistory replaces it.
	 */
	private VersionHistory versionHistory=new VersionHistory("");
	private ContentSignature toImportSignature;
	
	
	
	/**
	 * @return the importIt
	 */
	public boolean isImportIt() {
		return this.importIt;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @param signatureOwner the signatureOwner to set
	 */
	public void setSignatureOwner(String signatureOwner) {
		// Pushes the owner into a signature that is already set; setToImportSignature does the
		// reverse, so the order of the two calls does not matter.
		this.signatureOwner = signatureOwner;
		if (this.toImportSignature!=null)
			this.toImportSignature.setSignatureOwner(this.signatureOwner);
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return this.type;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * @return the signatureOwner
	 */
	public String getSignatureOwner() {
		return this.signatureOwner;
	}

	/**
	 * @param importIt the importIt to set
	 */
	public void setImportIt(boolean importIt) {
		this.importIt = importIt;
	}



	/**
	 * The signature stays hidden while no owner is set, even if one has been stored.
	 */
	public ContentSignature getToImportSignature() {
		if (this.signatureOwner!=null)
			return toImportSignature;
		return null;
	}

	public void setToImportSignature(ContentSignature toImportSignature) {
		this.toImportSignature = toImportSignature;
		if (this.signatureOwner!=null)
			this.toImportSignature.setSignatureOwner(this.signatureOwner);
	}

	public String getCategoryDisplay() {
		return this.categoryPath;
	}

	/**
	 * Builds a fresh proxy on each call; the proxy copies nothing, so all its values come from
	 * this instance's current fields.
	 */
	public DunesObject getToImportObject() {		
		return new DunesObjectProxy();
	}

	public VersionHistory getToImportVersionHistory() {
		return this.versionHistory;
	}

	public boolean isCrypted() {
		return false;
	}

	public DunesObject getFactoryObject() {
		return this.factoryObject;		
	}

	public void setFactoryObject(DunesObject databaseObject) {
		this.factoryObject = databaseObject;
	}

	public List<TagInstance> getToImportTags() {
		return null;
	}



	public String getUniqueCategoryName() {
		return this.categoryPath;
	}

	public IDunesObjectContent getToImportContent() {
		return null;
	}

	/**
	 * Script modules get their URI from the id, the name and the category path with every "/"
	 * removed, so the path "a/b" gives the module "ab"; every other type uses the proxy's URI.
	 */
	public URI getToImportUri() throws UnsupportedEncodingException {
				
		if ("ScriptModule".equals(this.type)) {
			String module=getUniqueCategoryName();
			return URIGenerator.createUriForScriptModule(this.id, this.name, module.replace("/", ""));
		}
		return URIGenerator.toUri(this.getToImportObject());
	}

	
	/**
	 * A non-static inner class, so its getters read the enclosing instance; its setters and
	 * loadVersionHistory do nothing, so its values change only through the outer setters.
	 */
	private class DunesObjectProxy extends DunesObject implements IVersionable, IPackageable {
		
		private static final long serialVersionUID = 1L;

		public DunesObjectProxy() {
			super(PackageElementMetaInfo.this.id);	
		}

		@Override
		public String getName() {
			return PackageElementMetaInfo.this.name;
		}

		public VersionHistory getVersionHistory() {
			return PackageElementMetaInfo.this.versionHistory;
		}

		public void setVersionHistory(VersionHistory value) {
			// nothing to do
		}

		public void loadVersionHistory(IObjectFactory factory) {
			// nothing to do			
		}

		public String getVersion() {
			return PackageElementMetaInfo.this.version;
		}

		public void setVersion(String version) {
			// nothing to do			
		}

		public String getVersionContent() {
			return null;
		}
		public String getDunesObjectName() {
			return PackageElementMetaInfo.this.type;
		}
		public String getPackageableId() {
			return PackageElementMetaInfo.this.id;
		}
		
	}

	/**
	 * For the names [a, b, c] this builds "a/b/c"; a null array leaves the previous path
	 * unchanged. The result is interned.
	 */
	public void setCategories(CategoryElement[] categories) {
		if (categories!=null) {
			StringBuilder builder=new StringBuilder();
			for (int index=0;index<categories.length;index++) {
				CategoryElement category=categories[index];
				builder.append(category.getName());
				if (index!=categories.length-1)
					builder.append("/");
			}
			this.categoryPath=builder.toString().intern();
		}
	}

	/**
	 * A non-null version is interned; null clears the field.
	 */
	public void setVersion(String version) {
		if (version!=null) {
			this.version=version.intern();
		} else {
			this.version=null;
		}

	}

	public void setName(String name) {
		this.name=name;
	}


	public CategoryElement[] getToImportCategories() {
		return null;
	}

	public void setToImportVersionHistory(VersionHistory minimizedHistory) {
		this.versionHistory=minimizedHistory;
	}

}
