package ch.dunes.model.pkg.impexp;

import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.pkg.CategoryElement;
import ch.dunes.model.tagging.TagInstance;
import ch.dunes.util.URI;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * An importable element, which means, an object in a package which will be imported in the repository
 * This object cannot be edited on the first level. It is a "one shot object". But the referenced object can be edited
 *
 */
public interface IPackageImportElement {
	public String getId();

	public boolean isImportIt();

	public String getCategoryDisplay();

	public DunesObject getToImportObject();
	
	public VersionHistory getToImportVersionHistory();
	
	public ContentSignature getToImportSignature();
	

	public boolean isCrypted();

	public DunesObject getFactoryObject();

	public void setFactoryObject(DunesObject factoryObject);

	public String getType();

	public List<TagInstance> getToImportTags();

	public void setImportIt(boolean selected);

	public String getUniqueCategoryName();

	public IDunesObjectContent getToImportContent();

	public URI getToImportUri() throws UnsupportedEncodingException;

	public CategoryElement[] getToImportCategories();

    void setId(String id);
}
