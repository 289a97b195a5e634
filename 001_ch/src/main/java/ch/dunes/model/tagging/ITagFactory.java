/*
 * Remote tagging service in which every method carries a VSOMethodId and VSOAllowedServerMode.
 * Tagging, untagging and tag queries take command or query objects from this package, while the
 * owner-based finders and the removal take plain owner strings. Only tag, untag and queryByTags
 * carry access-rights annotations, each for the View action.
 */
package ch.dunes.model.tagging;

import ch.dunes.model.annotation.VSOAllowedServerMode;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.security.annotations.AccessRightsActions;
import com.vmware.o11n.security.annotations.AccessRightsFiltered;
import com.vmware.o11n.security.annotations.AccessRightsRestricted;

import java.rmi.RemoteException;
import java.util.List;

public interface ITagFactory {

	/**
	 * tag and untag list the same seventeen restricted types in a different order; a type added to
	 * one list is not covered by the other unless it is added there too.
	 */
	@VSOMethodId ("tag")
	@VSOAllowedServerMode
	@AccessRightsRestricted (
		restrictedTypes = {
			"Workflow",
			"ScriptModule",
			"ScriptModuleCategory",
			"Policy",
			"WorkflowCategory",
			"ConfigCategory",
			"ConfigurationElementCategory",
			"ResourceElement",
			"ConfigItem",
			"Task",
			"Package",
			"ConfigurationElement",
			"ResourceElementCategory",
			"WorkflowInput",
			"PolicyTemplateCategory",
			"PolicyTemplate",
			"WorkflowToken"
		},
		value = (AccessRightsActions.View)
	)
	TagInstance tag(TagObjectCommand cmd) throws RemoteException, DunesServerException;

	@VSOMethodId("untag")
	@VSOAllowedServerMode
	@AccessRightsRestricted (
		restrictedTypes = {
			"Workflow",
			"ScriptModule",
			"ScriptModuleCategory",
			"Policy",
			"WorkflowCategory",
			"ConfigCategory",
			"ConfigurationElementCategory",
			"WorkflowInput",
			"ConfigItem",
			"Task",
			"Package",
			"ConfigurationElement",
			"ResourceElementCategory",
			"ResourceElement",
			"PolicyTemplateCategory",
			"PolicyTemplate",
			"WorkflowToken"
		},
		value = (AccessRightsActions.View)
	)
	void untag(UntagObjectCommand cmd) throws RemoteException, DunesServerException;

	/**
	 * The filtered list leaves out WorkflowInput and WorkflowToken, which appear instead with
	 * their content types under sameUserRestrictedTypes.
	 */
	@VSOMethodId("queryByTags")
	@VSOAllowedServerMode
	@AccessRightsFiltered (
		restrictedTypes = {
			"ScriptModule",
			"ScriptModuleCategory",
			"Policy",
			"PolicyTemplate",
			"PolicyTemplateCategory",
			"Workflow",
			"WorkflowCategory",
			"ConfigCategory",
			"ConfigItem",
			"Task",
			"Package",
			"ConfigurationElement",
			"ConfigurationElementCategory",
			"ResourceElement",
			"ResourceElementCategory"
		},
		sameUserRestrictedTypes = {
			"WorkflowInput",
			"WorkflowInputContent",
			"WorkflowToken",
			"WorkflowTokenContent"
		},
		value = (AccessRightsActions.View) 
	)
	List<Object> queryByTags(TagQuery query) throws RemoteException, DunesServerException;


	/**
	 * Returns tag names as plain strings, unlike findTagsForObject, which returns TagInstance
	 * values carrying a value and an object reference.
	 */
	@VSOMethodId("findAllTagsInUse")
	@VSOAllowedServerMode
	List<String> findAllTagsInUse() throws RemoteException, DunesServerException ;


	@VSOMethodId("findTagsForObject")
	@VSOAllowedServerMode
	List<TagInstance> findTagsForObject(String owner, SearchScope scope) throws RemoteException, DunesServerException;

	/**
	 * This method and the next two declare no checked exceptions, unlike the methods above, which
	 * declare RemoteException.
	 */
	@VSOMethodId("findTagNamesByOwner")
	@VSOAllowedServerMode
	List<String> findTagNamesByOwner(String owner);

	@VSOMethodId("findAllTagOwners")
	@VSOAllowedServerMode
	List<String> findAllTagOwners();

    @VSOMethodId("findTagsByTagNameAndOwner")
	@VSOAllowedServerMode
	List<TagInstance> findTagsByTagNameAndOwner(String tagName, String owner);
	
	@VSOMethodId("removeTagsOwnedBy")
	@VSOAllowedServerMode
	void removeTagsOwnedBy(String ownerId) throws DunesServerException;

	@VSOMethodId("importTags")
	@VSOAllowedServerMode
	void importTags(ImportTagsCommand command) throws DunesServerException;
}
