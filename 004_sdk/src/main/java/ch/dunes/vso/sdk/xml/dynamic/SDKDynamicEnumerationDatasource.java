package ch.dunes.vso.sdk.xml.dynamic;

import ch.dunes.vso.sdk.SDKModuleDescription;

import java.util.Hashtable;

import org.xml.sax.Attributes;

/**
 * Source of the entries of a dynamic enumeration (an XML document, a JDBC query), configured from
 * the attributes of the elements that describe it in the module description.
 */
public interface SDKDynamicEnumerationDatasource {

	/**
	 * @return the entries, keyed by their id, each a FinderResult holding the mapped values
	 */
	Hashtable<?, ?> getEnumerationEntryTable();

	/**
	 * Maps one value of an entry: "name" is the attribute of the result, "element-name" where the
	 * value is read.
	 */
	void setDatasourceEntry(Attributes xmlAttributes);

	/**
	 * Tells where the entries and their ids are read ("root", "id-element").
	 */
	void setIdInformation(Attributes attributes);

	/**
	 * Called once the module is loaded, before the first read.
	 */
	void initialize(SDKModuleDescription module);
}
