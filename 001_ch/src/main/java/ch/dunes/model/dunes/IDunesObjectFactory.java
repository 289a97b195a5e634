/*
 * Declares the server operations on policy templates, policies, script modules, their categories,
 * version histories and content signatures, grouped under the comment headers below. Every method
 * carries a VSOMethodId string, and most also carry a VSOAllowedServerMode and an access-rights
 * annotation. Most reads use AccessRightsFiltered with View and most writes use
 * AccessRightsRestricted with Edit, while a few operations are LocalRestricted or AdminRestricted
 * instead. Content and version data travel as separate arguments beside the element they belong
 * to, so inserts and imports take the element, its content and a VersionHistory in one call.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.IModelObject;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.annotation.VSOAllowedServerMode;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.annotation.VSOServerMode;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.security.annotations.AccessRightsActions;
import com.vmware.o11n.security.annotations.AccessRightsFiltered;
import com.vmware.o11n.security.annotations.AccessRightsRestricted;
import com.vmware.o11n.security.annotations.AdminRestricted;
import com.vmware.o11n.security.annotations.LocalRestricted;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Map;

/**
 * All methods but getPolicyOrphaned throw RemoteException as well as DunesServerException, so a
 * caller must handle a java.rmi transport failure as well as a server error.
 */
public interface IDunesObjectFactory 
{
	// Policy Template

	@VSOMethodId("getPolicyTemplateForId")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	public PolicyTemplate getPolicyTemplateForId(String pTemplateId)
			throws RemoteException, DunesServerException;

	/**
	 * Returns a PolicyTemplate, while the update and delete below return void. Of the three, only
	 * this one sets youngster = true on its Edit restriction, and all three list SERVER and
	 * REPOSITORY as modes.
	 */
	@VSOMethodId("insertPolicyTempate")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.REPOSITORY })
	@AccessRightsRestricted(value = AccessRightsActions.Edit, youngster = true)
	public PolicyTemplate insertPolicyTempate(PolicyTemplate pTemplate)
			throws RemoteException, DunesServerException;

	/**
	 * The Only suffix sets it apart from updatePolicyWithContent: this variant receives the
	 * template alone, with no PolicyContent argument.
	 */
	@VSOMethodId("updatePolicyTempateOnly")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.REPOSITORY })
	@AccessRightsRestricted(value = AccessRightsActions.Edit)
	public void updatePolicyTempateOnly(PolicyTemplate pTemplate)
			throws RemoteException, DunesServerException;

	@VSOMethodId("deletePolicyTempate")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.REPOSITORY })
	@AccessRightsRestricted(value = AccessRightsActions.Edit)
	public void deletePolicyTempate(PolicyTemplate pTemplate)
			throws RemoteException, DunesServerException;

	/**
	 * Returns a raw Collection, so the element type is not declared and callers must cast each
	 * element. The same holds for getPoliciesForHolderId, getAllPolicies, getScriptModules and the
	 * category list methods.
	 */
	@VSOMethodId("getPolicyTemplates")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	public Collection getPolicyTemplates(PolicyTemplateCategory category)
			throws RemoteException, DunesServerException;

	/**
	 * Takes the template, its PolicyContent and a VersionHistory together. importPolicyTemplate
	 * below takes the same three plus a ContentSignature, sets youngster = true, and has a
	 * VSOAllowedServerMode with no mode list instead of the SERVER and REPOSITORY pair.
	 */
	@VSOMethodId("insertNewPolicyTemplate")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.REPOSITORY })
	@AccessRightsRestricted(value = AccessRightsActions.Edit)
	public PolicyTemplate insertNewPolicyTemplate(
			PolicyTemplate policyTempate, PolicyContent template,
			VersionHistory versionHistory) throws RemoteException,
			DunesServerException;

	@VSOMethodId("importPolicyTemplate")
	@VSOAllowedServerMode
	@AccessRightsRestricted(value = AccessRightsActions.Edit, youngster = true)
	public PolicyTemplate importPolicyTemplate(PolicyTemplate pTemplate,
			PolicyContent template, VersionHistory versionHistory,
			ContentSignature contentSignature) throws RemoteException,
			DunesServerException;

	// Policy

	@VSOMethodId("getPolicyForId")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	public Policy getPolicyForId(String policyId) throws RemoteException,
			DunesServerException;

	/**
	 * The Java name is plural, but the VSOMethodId is getPolicyForState, so anything that matches
	 * operations by id must use that string and not the method name.
	 */
	@VSOMethodId("getPolicyForState")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	public Collection<Policy> getPoliciesForState(final String stateName)
			throws RemoteException, DunesServerException;

	/**
	 * Like updatePolicyState, getPolicyOrphaned and adoptPolicy, this is LocalRestricted and has
	 * no VSOAllowedServerMode. It returns a String-to-String map.
	 */
	@VSOMethodId("getAllPolicyStates")
	@LocalRestricted
	public Map<String, String> getAllPolicyStates() throws RemoteException,
			DunesServerException;

	/**
	 * The policy insert, update and delete list only SERVER as their mode, whereas the template
	 * and script-module writes also allow REPOSITORY.
	 */
	@VSOMethodId("insertPolicy")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER })
	@AccessRightsRestricted(value = AccessRightsActions.Edit, youngster = true)
	public Policy insertPolicy(Policy policy) throws RemoteException,
			DunesServerException;

	@VSOMethodId("updatePolicyOnly")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER })
	@AccessRightsRestricted(value = AccessRightsActions.Edit)
	public void updatePolicyOnly(Policy policy) throws RemoteException,
			DunesServerException;

	/**
	 * The new state is passed as a plain String, the same type getPolicyState returns and
	 * getPoliciesForState accepts. A Policy is returned rather than void.
	 */
	@VSOMethodId("updatePolicyState")
	@LocalRestricted
	public Policy updatePolicyState(final Policy policy, final String state)
			throws RemoteException, DunesServerException;

	@VSOMethodId("deletePolicy")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER })
	@AccessRightsRestricted(value = AccessRightsActions.Edit)
	public void deletePolicy(Policy policy) throws RemoteException,
			DunesServerException;

	@VSOMethodId("getPoliciesForHolderId")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	public Collection getPoliciesForHolderId(String holderId)
			throws RemoteException, DunesServerException;

	/**
	 * startPolicy and stopPolicy each come as two overloads that share one VSOMethodId, the second
	 * adding an IUserToken argument. All four list SERVER and PLAYER and use AccessRightsFiltered
	 * with Execute, whereas resetPolicy uses AccessRightsRestricted with Execute.
	 */
	@VSOMethodId("startPolicy")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.PLAYER })
	@AccessRightsFiltered(AccessRightsActions.Execute)
	public void startPolicy(Policy policy) throws RemoteException,
			DunesServerException;

	@VSOMethodId("startPolicy")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.PLAYER })
	@AccessRightsFiltered(AccessRightsActions.Execute)
	public void startPolicy(Policy policy, IUserToken userToken)
			throws RemoteException, DunesServerException;

	@VSOMethodId("stopPolicy")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.PLAYER })
	@AccessRightsFiltered(AccessRightsActions.Execute)
	public void stopPolicy(Policy policy) throws RemoteException,
			DunesServerException;

	@VSOMethodId("stopPolicy")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.PLAYER })
	@AccessRightsFiltered(AccessRightsActions.Execute)
	public void stopPolicy(Policy policy, IUserToken userToken)
			throws RemoteException, DunesServerException;

	@VSOMethodId("resetPolicy")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.PLAYER })
	@AccessRightsRestricted(value = AccessRightsActions.Execute)
	public void resetPolicy(Policy policy) throws RemoteException,
			DunesServerException;

	@VSOMethodId("getAllPolicies")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	public Collection getAllPolicies() throws RemoteException,
			DunesServerException;

	/**
	 * This is the only method here without a throws clause, so callers need not handle
	 * RemoteException or DunesServerException. Its result is typed only as a collection of
	 * IModelObject subtypes.
	 */
	@VSOMethodId("getPolicyOrphaned")
	@LocalRestricted
	public Collection<? extends IModelObject> getPolicyOrphaned();

	@VSOMethodId("adoptPolicy")
	@LocalRestricted
	public void adoptPolicy(Policy policy) throws RemoteException,
			DunesServerException;

	/**
	 * Unlike the other Policy reads, it uses AccessRightsRestricted rather than
	 * AccessRightsFiltered for View, and it hands back the state as a String instead of a model
	 * object.
	 */
	@VSOMethodId("getPolicyState")
	@VSOAllowedServerMode
	@AccessRightsRestricted(value = AccessRightsActions.View)
	public String getPolicyState(final Policy policy) throws RemoteException,
			DunesServerException;

	// Generic policy methods

	@VSOMethodId("getPolicyContent")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	public PolicyContent getPolicyContent(PolicyGeneric policy)
			throws RemoteException, DunesServerException;

	/**
	 * Both generic methods take a PolicyGeneric, so they accept any object of that type. The
	 * content goes in and out as a separate PolicyContent, never inside the element.
	 */
	@VSOMethodId("updatePolicyWithContent")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.REPOSITORY })
	@AccessRightsRestricted(value = AccessRightsActions.Edit)
	public void
			updatePolicyWithContent(PolicyGeneric policyGeneric,
					PolicyContent content) throws RemoteException,
					DunesServerException;

	// Script module

	@VSOMethodId("insertScriptModule")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.REPOSITORY })
	@AccessRightsRestricted(value = AccessRightsActions.Edit, youngster = true)
	public ScriptModule insertScriptModule(final ScriptModule newScriptModule)
			throws RemoteException, DunesServerException;

	@VSOMethodId("updateScriptModuleOnly")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.REPOSITORY })
	@AccessRightsRestricted(value = AccessRightsActions.Edit)
	public void updateScriptModuleOnly(ScriptModule oldScriptModule)
			throws RemoteException, DunesServerException;

	@VSOMethodId("deleteScriptModule")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.REPOSITORY })
	@AccessRightsRestricted(value = AccessRightsActions.Edit)
	public void deleteScriptModule(ScriptModule oldScriptModule)
			throws RemoteException, DunesServerException;

	/**
	 * Takes the existing module and a versionId and returns a ScriptModule.
	 * restoreScriptModuleFromVersionHistory below needs only the versionId and is AdminRestricted
	 * rather than Edit-restricted.
	 */
	@VSOMethodId("revertScriptModuleToVersion")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.REPOSITORY })
	@AccessRightsRestricted(value = AccessRightsActions.Edit)
	public ScriptModule revertScriptModuleToVersion(
			final ScriptModule scriptModule, final String versionId)
			throws RemoteException, DunesServerException;

	@VSOMethodId("restoreScriptModuleFromVersionHistory")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.REPOSITORY })
	@AdminRestricted
	public ScriptModule restoreScriptModuleFromVersionHistory(
			final String versionId) throws RemoteException,
			DunesServerException;

	@VSOMethodId("getScriptModules")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	public Collection getScriptModules(ScriptModuleCategory category)
			throws RemoteException, DunesServerException;

	/**
	 * Module content is read here as a ScriptModuleContent and written back with
	 * updateScriptModuleWithContent, which takes the module and content as two arguments,
	 * mirroring getPolicyContent and updatePolicyWithContent.
	 */
	@VSOMethodId("getScriptModuleContent")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	public ScriptModuleContent getScriptModuleContent(ScriptModule module)
			throws RemoteException, DunesServerException;

	@VSOMethodId("updateScriptModuleWithContent")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.REPOSITORY })
	@AccessRightsRestricted(value = AccessRightsActions.Edit)
	public void updateScriptModuleWithContent(
			final ScriptModule module,
			final ScriptModuleContent moduleContent)
			throws RemoteException, DunesServerException;

	@VSOMethodId("insertNewScriptModule")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.REPOSITORY })
	@AccessRightsRestricted(value = AccessRightsActions.Edit, youngster = true)
	public ScriptModule insertNewScriptModule(ScriptModule policyTempate,
			ScriptModuleContent policyContent, VersionHistory versionHistory)
			throws RemoteException, DunesServerException;

	@VSOMethodId("importScriptModule")
	@VSOAllowedServerMode
	@AccessRightsRestricted(value = AccessRightsActions.Edit, youngster = true)
	public ScriptModule importScriptModule(
			ScriptModule module,
			ScriptModuleContent policyContent,
			VersionHistory versionHistory,
			ContentSignature signature) throws RemoteException,
			DunesServerException;

	/**
	 * Looks a module up by two strings, its name and a category path, rather than by an id.
	 * IDunesObjectFinder declares the same signature.
	 */
	@VSOMethodId("getScriptModule")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	public ScriptModule getScriptModule(String moduleName, String categoryPath)
			throws RemoteException, DunesServerException;

	// Policy template category

	@VSOMethodId("insertPolicyTemplateCategory")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.REPOSITORY })
	@AccessRightsRestricted(value = AccessRightsActions.Edit, youngster = true)
	public PolicyTemplateCategory insertPolicyTemplateCategory(
			PolicyTemplateCategory newCategory) throws RemoteException,
			DunesServerException;

	@VSOMethodId("updatePolicyTemplateCategory")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.REPOSITORY })
	@AccessRightsRestricted(value = AccessRightsActions.Edit)
	public void updatePolicyTemplateCategory(PolicyTemplateCategory newCategory)
			throws RemoteException, DunesServerException;

	@VSOMethodId("deletePolicyTemplateCategory")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.REPOSITORY })
	@AccessRightsRestricted(value = AccessRightsActions.Edit)
	public void deletePolicyTemplateCategory(PolicyTemplateCategory newCategory)
			throws RemoteException, DunesServerException;

	/**
	 * Root categories come back as a raw Collection. Further categories are reached through the
	 * two methods below that take a PolicyTemplateCategory argument, one returning a single
	 * category and one a raw Collection.
	 */
	@VSOMethodId("getRootPolicyTemplateCategorys")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	public Collection getRootPolicyTemplateCategorys() throws RemoteException,
			DunesServerException;

	@VSOMethodId("getPolicyTemplateCategory")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	public PolicyTemplateCategory getPolicyTemplateCategory(
			PolicyTemplate policyTemplate) throws RemoteException,
			DunesServerException;

	@VSOMethodId("getParentPolicyTemplateCategory")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	public PolicyTemplateCategory getParentPolicyTemplateCategory(
			PolicyTemplateCategory category) throws RemoteException,
			DunesServerException;

	@VSOMethodId("getPolicyTemplateCategorys")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	public Collection getPolicyTemplateCategorys(
			PolicyTemplateCategory category) throws RemoteException,
			DunesServerException;

	// Script module category

	@VSOMethodId("getScriptModuleCategoryForName")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	public ScriptModuleCategory getScriptModuleCategoryForName(String name)
			throws RemoteException, DunesServerException;

	/**
	 * The script-module category writes repeat the policy-template category pattern: SERVER and
	 * REPOSITORY modes, youngster = true on insert only, and plain Edit restriction on update and
	 * delete.
	 */
	@VSOMethodId("insertScriptModuleCategory")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.REPOSITORY })
	@AccessRightsRestricted(value = AccessRightsActions.Edit, youngster = true)
	public ScriptModuleCategory insertScriptModuleCategory(
			ScriptModuleCategory newCategory) throws RemoteException,
			DunesServerException;

	@VSOMethodId("updateScriptModuleCategory")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.REPOSITORY })
	@AccessRightsRestricted(value = AccessRightsActions.Edit)
	public void updateScriptModuleCategory(ScriptModuleCategory newCategory)
			throws RemoteException, DunesServerException;

	@VSOMethodId("deleteScriptModuleCategory")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.REPOSITORY })
	@AccessRightsRestricted(value = AccessRightsActions.Edit)
	public void deleteScriptModuleCategory(ScriptModuleCategory newCategory)
			throws RemoteException, DunesServerException;

	@VSOMethodId("getRootScriptModuleCategorys")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	public Collection getRootScriptModuleCategorys() throws RemoteException,
			DunesServerException;

	@VSOMethodId("getScriptModuleCategory")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	public ScriptModuleCategory getScriptModuleCategory(
			ScriptModule scriptModule) throws RemoteException,
			DunesServerException;

	// Infrastructure

	@VSOMethodId("hasAdminRights")
	@VSOAllowedServerMode
	public boolean hasAdminRights() throws RemoteException,
			DunesServerException;

	@VSOMethodId("getServerObject")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	public ServerDunesObject getServerObject() throws RemoteException,
			DunesServerException;

	/**
	 * Inserts a VersionHistory on its own and returns one. It has a VSOAllowedServerMode with no
	 * mode list, while updateVersionHistory and deleteVersionHistory list SERVER and REPOSITORY.
	 */
	@VSOMethodId("insertVersionHistory")
	@VSOAllowedServerMode
	@AccessRightsRestricted(value = AccessRightsActions.Edit)
	public VersionHistory insertVersionHistory(VersionHistory versionHistory)
			throws RemoteException, DunesServerException;

	/**
	 * Takes a type string beside the history and returns String content. This method and
	 * loadVersionHistoryContent require Inspect rather than View, the former as a restriction and
	 * the latter as a filter.
	 */
	@VSOMethodId("getVersionHistoryContent")
	@VSOAllowedServerMode
	@AccessRightsRestricted(AccessRightsActions.Inspect)
	public String getVersionHistoryContent(VersionHistory versionHistory,
			String type) throws RemoteException, DunesServerException;

	@VSOMethodId("loadVersionHistoryContent")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.Inspect)
	public VersionHistory loadVersionHistoryContent(VersionHistory versionHistory)
			throws RemoteException, DunesServerException;

	@VSOMethodId("updateVersionHistory")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.REPOSITORY })
	@AccessRightsRestricted(AccessRightsActions.Edit)
	public void updateVersionHistory(VersionHistory versionHistory)
			throws RemoteException, DunesServerException;

	/**
	 * Deleting a version history is LocalRestricted rather than Edit-restricted, as are all three
	 * ContentSignature writes below.
	 */
	@VSOMethodId("deleteVersionHistory")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.REPOSITORY })
	@LocalRestricted
	public void deleteVersionHistory(VersionHistory versionHistory)
			throws RemoteException, DunesServerException;

	@VSOMethodId("getVersionHistory")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	public VersionHistory getVersionHistory(String id) throws RemoteException,
			DunesServerException;

	/**
	 * This is an AdminRestricted read that returns a typed Collection<VersionHistory>, unlike the
	 * raw collections elsewhere in this interface.
	 */
	@VSOMethodId("getVersionHistory")
	@VSOAllowedServerMode
	@AdminRestricted
	public Collection<VersionHistory> findDeletedVersionHistoriesByType(
			String type) throws RemoteException, DunesServerException;

	@VSOMethodId("insertContentSignature")
	@VSOAllowedServerMode
	@LocalRestricted
	public ContentSignature insertContentSignature(
			ContentSignature contentSignature) throws RemoteException,
			DunesServerException;

	@VSOMethodId("updateContentSignature")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.REPOSITORY })
	@LocalRestricted
	public void updateContentSignature(ContentSignature contentSignature)
			throws RemoteException, DunesServerException;

	@VSOMethodId("deleteContentSignature")
	@VSOAllowedServerMode(
	{ VSOServerMode.SERVER, VSOServerMode.REPOSITORY })
	@LocalRestricted
	public void deleteContentSignature(ContentSignature contentSignature)
			throws RemoteException, DunesServerException;

	@VSOMethodId("getContentSignature")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	public ContentSignature getContentSignature(String id)
			throws RemoteException, DunesServerException;

	/**
	 * Returns the count as a long for one category. It and getChildsCountForScriptModueCategory
	 * below carry no access-rights annotation, only VSOMethodId and VSOAllowedServerMode.
	 */
	@VSOMethodId("getChildsCountForPolicyTemplateCategory")
	@VSOAllowedServerMode
	public long getChildsCountForPolicyTemplateCategory(
			PolicyTemplateCategory category) throws RemoteException,
			DunesServerException;

	@VSOMethodId("getChildsCountForScriptModueCategory")
	@VSOAllowedServerMode
	public long getChildsCountForScriptModueCategory(
			ScriptModuleCategory category) throws RemoteException,
			DunesServerException;

}
