/*
 * Declares the remote operations for a tree of configuration element categories and the
 * configuration elements they hold. It covers browsing categories, creating, updating and deleting
 * both kinds, reading and replacing an element's content, and inserting or importing an element
 * together with its content and version history. Every method may throw RemoteException as well as
 * DunesServerException, so callers must handle transport failures apart from server-side errors.
 * Each method carries a VSOMethodId equal to its own name and VSOAllowedServerMode. Most read
 * methods are marked AccessRightsFiltered with View, and every method that changes data is marked
 * AccessRightsRestricted with Edit.
 */
package ch.dunes.model.configuration;

import ch.dunes.model.annotation.VSOAllowedServerMode;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.security.annotations.AccessRightsActions;
import com.vmware.o11n.security.annotations.AccessRightsFiltered;
import com.vmware.o11n.security.annotations.AccessRightsRestricted;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Categories are reached through parent and current arguments; elements sit under a category and
 * their content is fetched by a separate call.
 */
public interface IConfigurationElementFactory {

	// Category APIs
	@VSOMethodId("getConfigurationElementCategorys")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	List<ConfigurationElementCategory> getConfigurationElementCategorys(ConfigurationElementCategory parent)
			throws RemoteException, DunesServerException;

	/**
	 * Takes no argument, so it is the starting point for browsing; further levels come from
	 * passing a returned category to getConfigurationElementCategorys.
	 */
	@VSOMethodId("getRootConfigurationElementCategorys")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	List<ConfigurationElementCategory> getRootConfigurationElementCategorys() throws RemoteException,
	DunesServerException;


	/**
	 * Takes one category and returns one category, with the same View filtering as the list
	 * lookups.
	 */
	@VSOMethodId("getParentConfigurationElementCategory")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	ConfigurationElementCategory getParentConfigurationElementCategory(ConfigurationElementCategory current)
			throws RemoteException, DunesServerException;

	/**
	 * Takes a configuration element rather than a category and returns one category, which lets a
	 * caller move from an element back into the category tree.
	 */
	@VSOMethodId("getConfigurationElementCategory")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	ConfigurationElementCategory getConfigurationElementCategory(ConfigurationElement current) throws RemoteException,

	DunesServerException;

	/**
	 * Unlike update and delete, it returns a category, the object the caller gets back after the
	 * insert; its annotation adds youngster = true, as on the other insert and import methods.
	 */
	@VSOMethodId("insertConfigurationElementCategory")
	@VSOAllowedServerMode
	@AccessRightsRestricted(value = AccessRightsActions.Edit, youngster = true)
	ConfigurationElementCategory insertConfigurationElementCategory(ConfigurationElementCategory category)
			throws RemoteException, DunesServerException;


	@VSOMethodId("updateConfigurationElementCategory")
	@VSOAllowedServerMode
	@AccessRightsRestricted(AccessRightsActions.Edit)
	void updateConfigurationElementCategory(ConfigurationElementCategory category) throws RemoteException,

	DunesServerException;

	@VSOMethodId("deleteConfigurationElementCategory")
	@VSOAllowedServerMode
	@AccessRightsRestricted(AccessRightsActions.Edit)
	void deleteConfigurationElementCategory(ConfigurationElementCategory category) throws RemoteException,

	DunesServerException;

	@VSOMethodId("getChildsCountForConfigurationElementCategory")
	@VSOAllowedServerMode
	long getChildsCountForConfigurationElementCategory(ConfigurationElementCategory current) throws RemoteException,

	DunesServerException;

	// CONFIGURATION ELEMENT APIs
	@VSOMethodId("getConfigurationElements")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	List<ConfigurationElement> getConfigurationElements(ConfigurationElementCategory parent) throws RemoteException,

	DunesServerException;


	/**
	 * Looks an element up by its string id alone, with no category argument.
	 */
	@VSOMethodId("getConfigurationElementForId")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	ConfigurationElement getConfigurationElementForId(String cfgElementId) throws RemoteException,
	DunesServerException;

	@VSOMethodId("insertConfigurationElement")
	@VSOAllowedServerMode
	@AccessRightsRestricted(value = AccessRightsActions.Edit, youngster = true)
	ConfigurationElement insertConfigurationElement(ConfigurationElement item) throws RemoteException,

	DunesServerException;

	/**
	 * Takes only the element; updateConfigurationElementWithContent is the variant that also
	 * passes a ConfigurationElementContent.
	 */
	@VSOMethodId("updateConfigurationElementOnly")
	@VSOAllowedServerMode
	@AccessRightsRestricted(AccessRightsActions.Edit)
	void updateConfigurationElementOnly(ConfigurationElement item) throws RemoteException, DunesServerException;

	/**
	 * Sends the element and its content in one call; getConfigurationElementContent is the
	 * matching read.
	 */
	@VSOMethodId("updateConfigurationElementWithContent")
	@VSOAllowedServerMode
	@AccessRightsRestricted(AccessRightsActions.Edit)
	void updateConfigurationElementWithContent(ConfigurationElement item, ConfigurationElementContent cfgEltContent)
			throws RemoteException, DunesServerException;

	// ConfigurationElementContent

	@VSOMethodId("getConfigurationElementContent")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	ConfigurationElementContent getConfigurationElementContent(ConfigurationElement item) throws RemoteException,
	DunesServerException;


	// CONFIGURATION ELEMENTS IMPORT/EXPORT

	@VSOMethodId("insertNewConfigurationElement")
	@VSOAllowedServerMode
	@AccessRightsRestricted(value = AccessRightsActions.Edit, youngster = true)
	ConfigurationElement insertNewConfigurationElement(ConfigurationElement configurationElement,
			ConfigurationElementContent content, VersionHistory versionHistory) throws RemoteException,
			DunesServerException;

	/**
	 * Takes the same element, content and version history as insertNewConfigurationElement, plus a
	 * ContentSignature and ConfigurationImportOptions that travel with the imported element.
	 */
	@VSOMethodId("importConfigurationElement")
	@VSOAllowedServerMode
	@AccessRightsRestricted(value = AccessRightsActions.Edit, youngster = true)
	ConfigurationElement importConfigurationElement(ConfigurationElement configurationElement,
			ConfigurationElementContent content, VersionHistory versionHistory, ContentSignature contentSignature,
			ConfigurationImportOptions cfgImportOpts) throws RemoteException, DunesServerException;

	/**
	 * Removes a single element, the counterpart of deleteConfigurationElementCategory for
	 * categories.
	 */
	@VSOMethodId("deleteConfigurationElement")
	@VSOAllowedServerMode
	@AccessRightsRestricted(AccessRightsActions.Edit)
	void deleteConfigurationElement(ConfigurationElement element) throws RemoteException,

	DunesServerException;

}
