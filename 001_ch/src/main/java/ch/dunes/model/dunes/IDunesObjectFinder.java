/*
 * Declares lookups that resolve templates, workflows, policies, script modules and their
 * categories, configuration and resource elements, packages and workflow tokens from an id, a name
 * or a query. All methods but findForId carry AccessRightsFiltered with View. Several signatures
 * repeat reads from IDunesObjectFactory, but without VSOMethodId or server-mode annotations.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.security.annotations.AccessRightsActions;
import com.vmware.o11n.security.annotations.AccessRightsFiltered;

import java.rmi.RemoteException;

public interface IDunesObjectFinder 
{
	@AccessRightsFiltered(AccessRightsActions.View)
	public PolicyTemplate getPolicyTemplateForId(String templateId)
			throws RemoteException, DunesServerException;

	@AccessRightsFiltered(AccessRightsActions.View)
	public Workflow getWorkflowForId(String id) throws RemoteException,
			DunesServerException;

	@AccessRightsFiltered(AccessRightsActions.View)
	public Policy getPolicyForId(String policyId) throws RemoteException,
			DunesServerException;

	@AccessRightsFiltered(AccessRightsActions.View)
	public ScriptModule getScriptModule(String name, String categoryPath)
			throws RemoteException, DunesServerException;

	@AccessRightsFiltered(AccessRightsActions.View)
	public PolicyTemplateCategory getPolicyTemplateCategory(
			PolicyTemplate policyTemplate) throws RemoteException,
			DunesServerException;

	@AccessRightsFiltered(AccessRightsActions.View)
	public ScriptModuleCategory getScriptModuleCategoryForName(String name)
			throws RemoteException, DunesServerException;

	@AccessRightsFiltered(AccessRightsActions.View)
	public ScriptModuleCategory getScriptModuleCategory(
			ScriptModule scriptModule) throws RemoteException,
			DunesServerException;

	@AccessRightsFiltered(AccessRightsActions.View)
	public ConfigurationElement getConfigurationElementForId(String elementId)
			throws RemoteException, DunesServerException;

	/**
	 * Package is written fully qualified because an unqualified Package would resolve to
	 * java.lang.Package, which every Java file imports implicitly.
	 */
	@AccessRightsFiltered(AccessRightsActions.View)
	public ch.dunes.model.pkg.Package getPackageForId(String id) throws RemoteException,
			DunesServerException;

	@AccessRightsFiltered(AccessRightsActions.View)
	public ch.dunes.model.pkg.Package getPackageForName(String id) throws RemoteException,
			DunesServerException;

	@AccessRightsFiltered(AccessRightsActions.View)
	public ResourceElement getResourceElementForId(String elementId)
			throws RemoteException, DunesServerException;

	/**
	 * Takes a type name string and a DunesQuery, and returns a DunesQueryResult rather than a
	 * Collection.
	 */
	@AccessRightsFiltered(AccessRightsActions.View)
	public DunesQueryResult findForQuery(String type, DunesQuery query)
			throws RemoteException, DunesServerException;

	/**
	 * This is the only unannotated method here. It takes a key, a value and a ConvertorContext,
	 * returns a plain Object, and adds SDKNoSuchTypeException and SDKFinderException to the usual
	 * two, so callers must handle four checked exceptions.
	 */
	public Object findForId(String key, String value, ConvertorContext context)
			throws SDKNoSuchTypeException, SDKFinderException, RemoteException,
			DunesServerException;

	@AccessRightsFiltered(AccessRightsActions.View)
	public WorkflowToken getWorkflowTokenForId(String workflowTokenId)
			throws RemoteException, DunesServerException;

}
