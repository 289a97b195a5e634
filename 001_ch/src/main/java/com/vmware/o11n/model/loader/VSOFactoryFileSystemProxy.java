/*
 * Answers workflow browsing and workflow queries from a ModuleLoader, and forwards the rest of the
 * IVSOFactory interface to a second factory held in originalProxy. Workflow categories are rebuilt
 * from folder paths through FileWorkflowHelper, so a category's id is its path. Parent, root and
 * member lookups therefore use path arithmetic and loader calls instead of stored links. The two
 * query methods run a fresh ModuleLoaderQueryEngine against the loader first and pass the query to
 * originalProxy only when the local answer is empty. What a method throws or returns when there is
 * no delegate is fixed per method and noted where it differs.
 */
package com.vmware.o11n.model.loader;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.locking.LockingInfo;
import ch.dunes.log.IPagingToken;
import ch.dunes.log.LogPageResult;
import ch.dunes.log.ScriptingExecutionLog;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.model.AlreadyRegisteredException;
import ch.dunes.model.CustomProperty;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.NotRegisteredException;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.ar.ClientObjectAccessRights;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.authorization.AuthorizationReference;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.config.ConfigCategory;
import ch.dunes.model.config.ConfigItem;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.configuration.ConfigurationElementContent;
import ch.dunes.model.configuration.ConfigurationImportOptions;
import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.debugger.DebugOptions;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyContent;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.ScriptModuleContent;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.pkg.Package;
import ch.dunes.model.pkg.PackageContent;
import ch.dunes.model.pkg.PackageExportOption;
import ch.dunes.model.pkg.impexp.PackageImport;
import ch.dunes.model.pkg.impexp.PackageInfo;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.resource.ResourceElementContent;
import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.FinderEvent;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKModuleExecuteCommandException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.sdk.SDKTypeRelation;
import ch.dunes.model.tagging.ImportTagsCommand;
import ch.dunes.model.tagging.SearchScope;
import ch.dunes.model.tagging.TagInstance;
import ch.dunes.model.tagging.TagObjectCommand;
import ch.dunes.model.tagging.TagQuery;
import ch.dunes.model.tagging.UntagObjectCommand;
import ch.dunes.model.task.Task;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.users.VSOUser;
import ch.dunes.model.workflow.SubWorkflowToken;
import ch.dunes.model.workflow.SubWorkflowTokenContent;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowCategoryHelper;
import ch.dunes.model.workflow.WorkflowContent;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowInputContent;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.model.workflow.WorkflowTokenContent;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryFormatException;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.vso.sdk.api.query.QuerySpec;

import com.vmware.o11n.model.loader.export.FileWorkflowHelper;
import com.vmware.o11n.model.server.ServerInfo;
import com.vmware.o11n.model.support.WorkflowExecutionSecurityContext;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves workflows, workflow categories and workflow query results from the packages held by a
 * ModuleLoader, and passes almost every other IVSOFactory call to originalProxy. Workflow
 * creation, modification and deletion are refused; a workflow import goes to originalProxy. When
 * originalProxy is null, most delegating methods throw NullPointerException, but the access checks
 * return false and a few lookups return null, so callers must expect both behaviours.
 */
public class VSOFactoryFileSystemProxy implements IVSOFactory {

	/**
	 * Protected and static, so subclasses share this logger, which is named after this class
	 * rather than after the subclass.
	 */
	protected static final Logger log = LoggerFactory
			.getLogger(VSOFactoryFileSystemProxy.class);
	/**
	 * Factory that receives each call this class does not answer itself; it is protected and not
	 * final, so a subclass may replace it after construction. It may be null, and each method
	 * decides separately what to do then.
	 */
	protected IVSOFactory originalProxy;
	/**
	 * Source of workflows, categories and local query results. It is final, but getModuleLoader
	 * hands the same instance to callers, so anything done to it from outside changes what this
	 * proxy serves.
	 */
	private final ModuleLoader moduleLoader;

	/**
	 * Builds its own ModuleLoader from the package URLs and the key store manager and loads the
	 * packages at once. An IOException from reading them therefore fails construction instead of
	 * surfacing on the first lookup.
	 */
	public VSOFactoryFileSystemProxy(IVSOFactory originalProxy,
			URL[] packagesUrls, KeyStoreManager ksm) throws IOException {
		this.originalProxy = originalProxy;
		moduleLoader = new ModuleLoader(packagesUrls, ksm);
		// Loading must happen before any lookup, because getWorkflowForId and the category methods
		// read the loader and never call loadPackages themselves.
		moduleLoader.loadPackages();
	}

	/**
	 * Uses a loader the caller already has and does not call loadPackages, so lookups see the
	 * loader in whatever state it had when it was passed in.
	 */
	public VSOFactoryFileSystemProxy(IVSOFactory originalProxy,
			ModuleLoader loader) {
		this.originalProxy = originalProxy;
		this.moduleLoader = loader;
	}

	/**
	 * Throws UnsupportedOperationException rather than NullPointerException when there is no
	 * delegate; this is one of the methods whose failure type a caller must handle separately.
	 */
	@Override
	public ServerInfo getServerInfo() {
		if (originalProxy != null) {
			return originalProxy.getServerInfo();
		}
		throw new UnsupportedOperationException();
	}

	/**
	 * Resolves the id only against the loader and never consults originalProxy, so a workflow that
	 * exists only in the delegate comes back as null. The cast assumes the id belongs to a
	 * Workflow; a null lookup result passes through the cast unchanged.
	 */
	@Override
	public Workflow getWorkflowForId(String wfId) throws RemoteException,
			DunesServerException {
		Workflow result = (Workflow) moduleLoader.getObjectWithId(wfId);
		return result;
	}

	/**
	 * Looks the token up in the loader first and asks originalProxy only when the loader has none,
	 * so a locally held token wins over a delegate token with the same id.
	 */
	@Override
	public String getWorkflowTokenStateForId(String workflowTokenId)
			throws RemoteException, DunesServerException {
		WorkflowToken token = (WorkflowToken) moduleLoader
				.getObjectWithId(workflowTokenId);
		// Both conditions are needed: the fallback is taken only for a missing local token, and
		// only when a delegate exists to ask.
		if (token == null && originalProxy != null) {
			return originalProxy.getWorkflowTokenStateForId(workflowTokenId);
		}
		// For a token held by the loader, the state string is read straight from the token, with
		// no round trip to the delegate.
		return token.getGlobalState();
	}

	/**
	 * Derives the parent from the category id alone, without asking the loader. This works for any
	 * category this proxy built, even after the object has passed through a client.
	 */
	@Override
	public WorkflowCategory getParentWorkflowCategory(WorkflowCategory category)
			throws RemoteException, DunesServerException {
		// The id of a category this proxy hands out (FileWorkflowHelper) is its path, which survives
		// the trip through a client while the parent chain does not.
		String path = category.getId();
		// Example: the id "Library/Foo/Bar" gives index 11 and the parent path "Library/Foo". An
		// id with no slash, such as "Library", gives -1 and so null, which marks it as a root. A
		// null id also yields null, which is why the null check comes before lastIndexOf.
		int index = path == null ? -1 : path.lastIndexOf('/');
		// The parent is rebuilt through the same helper that built the child, so its id is again a
		// path and can be passed back into this method to climb one more level.
		return index == -1 ? null : FileWorkflowHelper.toWorkflowCategory(path.substring(0, index));
	}

	/**
	 * Returns a one-element Vector, so the tree seen through this proxy has a single root: the
	 * loader's default virtual folder, whose category id is its relative path.
	 */
	@Override
	public Collection getRootWorkflowCategorys() throws RemoteException,
			DunesServerException {
		CategoryFolder root = moduleLoader.getDefaultRootVirtualFolder();
		Vector result = new Vector();
		result.add(FileWorkflowHelper.toWorkflowCategory(root.getRelativePath()));
		return result;
	}

	/**
	 * Asks the loader which folder holds the workflow and turns that folder's relative path into a
	 * category. Returns null when the loader places the workflow in no folder, and never asks
	 * originalProxy.
	 */
	@Override
	public WorkflowCategory getWorkflowCategory(Workflow wf)
			throws RemoteException, DunesServerException {
		CategoryFolder folder = moduleLoader.getFolderForObject(wf);
		return folder != null ? FileWorkflowHelper.toWorkflowCategory(folder.getRelativePath()) : null;
	}

	/**
	 * Lists only the Workflow elements of the folder that matches the category's path. Subfolders
	 * and other packageable kinds in the same folder are left out, and originalProxy is never
	 * asked.
	 */
	@Override
	public Collection getWorkflows(WorkflowCategory category)
			throws RemoteException, DunesServerException {
		// A category made by FileWorkflowHelper carries its own path as its id, which survives the
		// trip from a remote client while the parent chain does not.
		String path = category.getId() == null ? category.getName() : category.getId();
		// Falling back to the name lets a category that arrives without an id still be looked up,
		// with its name used as the folder key.
		CategoryFolder folder = moduleLoader.getVirtualFolder(path);
		Vector result = new Vector();
		// A fresh Vector is filled on each call, so callers may change the returned collection
		// without touching the loader's folder contents.
		for (IPackageable pkgable : folder.getElements()) {
			if (pkgable instanceof Workflow) {
				result.add((Workflow) pkgable);
			}
		}
		return result;
	}

	/**
	 * Re-reads the workflow from the loader by id instead of trusting the object passed in, so a
	 * copy that arrived without its content still yields the loaded content. Returns null for an
	 * id the loader does not know and never falls back to originalProxy.
	 */
	@Override
	public WorkflowContent getWorkflowContent(Workflow wf)
			throws RemoteException, DunesServerException {
		String id = wf.getId();
		Workflow workflow = (Workflow) moduleLoader.getObjectWithId(id);
		if (workflow != null) {
			// Throws the unchecked IllegalStateException when the loader holds the workflow
			// without its content, so callers that catch only DunesServerException will not see
			// this case.
			if (workflow.isContentLoaded() == false) {
				throw new IllegalStateException("Workflow content not loaded");
			} else {
				return workflow.getWorkflowContent();
			}
		} else {
			return null;
		}
	}

	/**
	 * This method, insertWorkflow and updateWorkflowOnly refuse with the checked
	 * DunesServerException, whereas deleteWorkflow and insertNewWorkflow use the unchecked
	 * UnsupportedOperationException; callers need to handle both.
	 */
	@Override
	public void updateWorkflowWithContent(Workflow wf,
			WorkflowContent content) throws RemoteException,
			DunesServerException {
		throw new DunesServerException(
				"Workflow cannot be modified when using a ModuleLoader");
	}

	/**
	 * Refused whether or not originalProxy is set, so no new workflow can be created through this
	 * proxy even when a delegate is present.
	 */
	@Override
	public Workflow insertWorkflow(Workflow wf) throws RemoteException,
			DunesServerException {
		throw new DunesServerException(
				"Cannot create new workflow when using a ModuleLoader");
	}

	/**
	 * Same refusal as updateWorkflowWithContent; neither the loader nor the delegate sees the
	 * change.
	 */
	@Override
	public void updateWorkflowOnly(Workflow wf) throws RemoteException,
			DunesServerException {
		throw new DunesServerException(
				"Workflow cannot be modified when using a ModuleLoader");
	}

	/**
	 * Deletion is refused with an unchecked exception even when a delegate is present, so the
	 * loaded workflows cannot be removed through this proxy.
	 */
	@Override
	public void deleteWorkflow(Workflow wf) throws RemoteException,
			DunesServerException {
		throw new UnsupportedOperationException("Not allowed");
	}

	/**
	 * Unlike importWorkflow, which forwards to the delegate, creating a workflow with content and
	 * a version history is refused outright.
	 */
	@Override
	public Workflow insertNewWorkflow(Workflow workflow,
			WorkflowContent content, VersionHistory vh)
			throws RemoteException, DunesServerException {
		throw new UnsupportedOperationException("Not allowed");
	}

	@Override
	public Workflow importWorkflow(Workflow workflow, WorkflowContent content,
			VersionHistory vh, ContentSignature cs) throws RemoteException,
			DunesServerException {
		// The store writes an imported workflow into the folder the loader reads.
		if (originalProxy != null) {
			return originalProxy.importWorkflow(workflow, content, vh, cs);
		}
		// Without a delegate the import is refused with the same unchecked exception that
		// deleteWorkflow uses, not with NullPointerException.
		throw new UnsupportedOperationException("Not allowed");
	}

	/**
	 * Runs the query against the loader first and passes it to originalProxy when the local result
	 * is empty or null. Example: with a delegate set, a query that matches nothing locally goes to
	 * the delegate unchanged; a query that matches two local elements returns those two, and the
	 * delegate is not asked.
	 */
	@Override
	public DunesQueryResult findForQuery(String dunesObjectName,
			DunesQuery query) throws RemoteException, DunesServerException {
		// Prints the object type name and the query to standard output on each call.
		System.out.println("....findForQuery : " + dunesObjectName + " --> " + query);
		// A new engine per call keeps no state between queries; the loader is passed in explicitly
		// on each search.
		ModuleLoaderQueryEngine queryEngine = new ModuleLoaderQueryEngine();
		try {
			DunesQueryResult result = queryEngine.findElement(this.moduleLoader,
					dunesObjectName, query);
			// With no delegate, an empty local result is returned as it is, because there is
			// nowhere else to ask; only a null local result goes on to the exception below. With a
			// delegate, only a non-empty result ends the search here.
			if (result != null && (!result.getElements().isEmpty() || originalProxy == null)) {
				return result;
			}
		} catch (DunesQueryFormatException e) {
			// A malformed query is wrapped in DunesServerException and never reaches
			// originalProxy, so the delegate cannot answer a query the local engine fails to
			// parse.
			throw new DunesServerException(e);
		}
		if (originalProxy != null) {
			return originalProxy.findForQuery(dunesObjectName, query);
		} else {
			// Reached only when the local result was null and there is no delegate.
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Same local-then-delegate strategy as findForQuery, with the type fixed to "WorkflowToken".
	 * Whenever the local answer is non-empty, the tokens the loader holds hide any the delegate
	 * would return for the same query.
	 */
	@Override
	public DunesQueryResult findWorkflowTokensForQuery(
			DunesQuery workflowTokenQuery) throws RemoteException,
			DunesServerException {

		ModuleLoaderQueryEngine queryEngine = new ModuleLoaderQueryEngine();
		try {
			DunesQueryResult result = queryEngine.findElement(this.moduleLoader,
					"WorkflowToken", workflowTokenQuery);
			// Same rule as findForQuery: an empty local answer is final only when there is no
			// delegate.
			if (result != null && (!result.getElements().isEmpty() || originalProxy == null)) {
				return result;
			}
		} catch (DunesQueryFormatException e) {
			throw new DunesServerException(e);
		}

		if (originalProxy != null) {
			return originalProxy.findWorkflowTokensForQuery(workflowTokenQuery);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * From here on, most methods forward their arguments unchanged to originalProxy and return its
	 * result. When there is no delegate they throw NullPointerException with the message
	 * "originalProxy is null". The comments below mark the methods that differ, or that interact
	 * with the loader-backed methods above.
	 */
	@Override
	public String getTopicJndiName() throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getTopicJndiName();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Session identity, disconnection and the current user all belong to the delegate; this proxy
	 * holds no session of its own.
	 */
	@Override
	public String getSessionID() throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getSessionID();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void disconnect() throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.disconnect();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * The flag is passed through untouched; this proxy adds no cluster handling of its own.
	 */
	@Override
	public void disconnect(boolean clusteredEnabled) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.disconnect(clusteredEnabled);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * The user comes from the delegate; the loader-backed methods above do not check it.
	 */
	@Override
	public VSOUser getVSOUser() throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getVSOUser();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Forwarded whatever the type name is, so this lists what the delegate holds, not what the
	 * loader serves through getWorkflows.
	 */
	@Override
	public Collection findAll(String typeName) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.findAll(typeName);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Set getLicensedServerTypes() throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getLicensedServerTypes();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Server actions run entirely in the delegate; timeOut and changeSetRequested are passed
	 * through without being interpreted here.
	 */
	@Override
	public StringRepresentation executeServerAction(String type, String action,
			StringRepresentation[] inputs, int timeOut, boolean changeSetRequested)
			throws DunesServerException, RemoteException {
		if (originalProxy != null) {
			return originalProxy.executeServerAction(type, action, inputs,
					timeOut, changeSetRequested);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Same forwarding as executeServerAction, for a module name instead of a type and action pair.
	 */
	@Override
	public StringRepresentation executeServerActionPriviliged(String moduleName,
			StringRepresentation[] inputs, int timeOut, boolean changeSetRequested)
			throws DunesServerException, RemoteException {
		if (originalProxy != null) {
			return originalProxy.executeServerActionPriviliged(moduleName,
					inputs, timeOut, changeSetRequested);
		} else {
			throw new NullPointerException("originalProxy is null");
		}

	}

	/**
	 * Debug mode is a flag in the delegate; setDebugMode below changes it there, and this proxy
	 * keeps no copy.
	 */
	@Override
	public boolean isInDebugMode() throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.isInDebugMode();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void setDebugMode(boolean debugMode) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.setDebugMode(debugMode);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Permission checks belong to the delegate. With no delegate this throws NullPointerException
	 * instead of returning normally, so a missing delegate never passes for a permitted call.
	 */
	@Override
	public void checkIfMethodAllowed(String contextObjectType)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.checkIfMethodAllowed(contextObjectType);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Admin messages and the session list below both go to the delegate.
	 */
	@Override
	public void sendAdminMessage(int type, String message)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.sendAdminMessage(type, message);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public List getActiveSessions() throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getActiveSessions();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Registration is swallowed: nothing is recorded here and nothing reaches originalProxy. A
	 * later hasRegisteredObjectWithId, which does ask the delegate, reports the object only if the
	 * delegate learned of it some other way.
	 */
	@Override
	public void registerObject(IModelObject ro)
			throws AlreadyRegisteredException, RemoteException,
			DunesServerException {
		// intentionally a no-op
	}

	/**
	 * Unregistering is likewise ignored and never throws NotRegisteredException, even for an
	 * object that was never registered.
	 */
	@Override
	public void unregisterObject(IModelObject ro)
			throws NotRegisteredException, RemoteException,
			DunesServerException {
		// intentionally a no-op
	}

	/**
	 * Unlike the single-object methods above, clearing all registrations does reach the delegate.
	 */
	@Override
	public void unregisterAll() throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.unregisterAll();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Answered by the delegate alone; objects passed to registerObject on this proxy are not
	 * counted.
	 */
	@Override
	public boolean hasRegisteredObjectWithId(String id) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.hasRegisteredObjectWithId(id);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Uses the same source as hasRegisteredObjectWithId, so the two agree with each other but not
	 * with the local loader.
	 */
	@Override
	public IModelObject getRegisteredObjectWithId(String id)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getRegisteredObjectWithId(id);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Remoteness and web-factory status describe the delegate; this proxy reports whatever the
	 * delegate reports.
	 */
	@Override
	public boolean isRemote() throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.isRemote();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public boolean isWebFactory() throws RemoteException {

		if (originalProxy != null) {
			return originalProxy.isWebFactory();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Policy templates, policies and their content are not held by the loader, so this whole block
	 * is plain forwarding.
	 */
	@Override
	public PolicyTemplate insertPolicyTempate(PolicyTemplate policyTemplate)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertPolicyTempate(policyTemplate);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updatePolicyTempateOnly(PolicyTemplate policyTemplate)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updatePolicyTempateOnly(policyTemplate);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void deletePolicyTempate(PolicyTemplate policyTemplate)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.deletePolicyTempate(policyTemplate);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Collection getPolicyTemplates(PolicyTemplateCategory category)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getPolicyTemplates(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Creation with content and a version history is forwarded, in contrast to insertNewWorkflow,
	 * which is refused.
	 */
	@Override
	public PolicyTemplate insertNewPolicyTemplate(
	        PolicyTemplate policyTemplate,
	        PolicyContent policyContent,
	        VersionHistory versionHistory) throws RemoteException, DunesServerException {

		if (originalProxy != null) {
			return originalProxy.insertNewPolicyTemplate(policyTemplate, policyContent, versionHistory);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Policy template import is forwarded like importWorkflow, but with no delegate it throws
	 * NullPointerException, where importWorkflow throws UnsupportedOperationException.
	 */
	@Override
	public PolicyTemplate importPolicyTemplate(
	        PolicyTemplate policyTemplate,
	        PolicyContent policyContent,
	        VersionHistory versionHistory,
	        ContentSignature contentSignature) throws RemoteException, DunesServerException {

		if (originalProxy != null) {
			return originalProxy.importPolicyTemplate(policyTemplate, policyContent, versionHistory, contentSignature);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Policy lookups by id, by state and by holder all query the delegate; none of them consult
	 * the loader.
	 */
	@Override
	public Policy getPolicyForId(String policyId) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getPolicyForId(policyId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Collection<Policy> getPoliciesForState(String state)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getPoliciesForState(state);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Policy insertPolicy(Policy policy) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertPolicy(policy);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updatePolicyOnly(Policy policy) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.updatePolicyOnly(policy);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void deletePolicy(Policy policy) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.deletePolicy(policy);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Collection getPoliciesForHolderId(String holderId)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getPoliciesForHolderId(holderId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Starting, stopping and resetting a policy run in the delegate. The overloads that take a
	 * user token, further down, differ only in what they throw when there is no delegate.
	 */
	@Override
	public void startPolicy(Policy policy) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.startPolicy(policy);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void stopPolicy(Policy policy) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.stopPolicy(policy);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void resetPolicy(Policy policy) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.resetPolicy(policy);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Collection getAllPolicies() throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getAllPolicies();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public String getPolicyState(Policy policy) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getPolicyState(policy);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Reads and writes of policy content go to the delegate, which holds the stored content.
	 */
	@Override
	public PolicyContent getPolicyContent(PolicyGeneric policy)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getPolicyContent(policy);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updatePolicyWithContent(PolicyGeneric policy,
			PolicyContent content) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updatePolicyWithContent(policy, content);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Script modules and their categories are forwarded in full, so they are read from the
	 * delegate, never from the loader, even though workflows come from the loader.
	 */
	@Override
	public ScriptModule insertScriptModule(ScriptModule scriptModule)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertScriptModule(scriptModule);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updateScriptModuleOnly(ScriptModule scriptModule)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateScriptModuleOnly(scriptModule);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void deleteScriptModule(ScriptModule scriptModule)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.deleteScriptModule(scriptModule);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Reverting and restoring script modules rely on version history kept by the delegate;
	 * versionDate is passed as the string the caller gave.
	 */
	@Override
	public ScriptModule revertScriptModuleToVersion(ScriptModule scriptModule,
			String versionDate) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.revertScriptModuleToVersion(scriptModule,
					versionDate);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public ScriptModule restoreScriptModuleFromVersionHistory(String versionId)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.restoreScriptModuleFromVersionHistory(versionId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Collection getScriptModules(ScriptModuleCategory category)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getScriptModules(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public ScriptModuleContent getScriptModuleContent(ScriptModule scriptModule)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getScriptModuleContent(scriptModule);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updateScriptModuleWithContent(ScriptModule scriptModule,
			ScriptModuleContent content) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateScriptModuleWithContent(scriptModule, content);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Inserting with content and importing with a signature are both forwarded, so script modules
	 * can be created through this proxy while workflows cannot.
	 */
	@Override
	public ScriptModule insertNewScriptModule(ScriptModule sm,
			ScriptModuleContent content, VersionHistory vh)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertNewScriptModule(sm, content, vh);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public ScriptModule importScriptModule(ScriptModule sm,
			ScriptModuleContent content, VersionHistory vh, ContentSignature cs)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.importScriptModule(sm, content, vh, cs);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * The lookup by category path and name is resolved by the delegate, not by the path arithmetic
	 * used in getParentWorkflowCategory.
	 */
	@Override
	public ScriptModule getScriptModule(String categoryPath, String name)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getScriptModule(categoryPath, name);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Policy template categories are delegate objects, so their parents and children are resolved
	 * there, unlike workflow categories, whose parent is derived from the id.
	 */
	@Override
	public PolicyTemplateCategory insertPolicyTemplateCategory(
			PolicyTemplateCategory category) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertPolicyTemplateCategory(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updatePolicyTemplateCategory(PolicyTemplateCategory category)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updatePolicyTemplateCategory(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void deletePolicyTemplateCategory(PolicyTemplateCategory category)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.deletePolicyTemplateCategory(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Collection getRootPolicyTemplateCategorys() throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getRootPolicyTemplateCategorys();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public PolicyTemplateCategory getPolicyTemplateCategory(PolicyTemplate policy)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getPolicyTemplateCategory(policy);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public PolicyTemplateCategory getParentPolicyTemplateCategory(
			PolicyTemplateCategory category) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getParentPolicyTemplateCategory(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Collection getPolicyTemplateCategorys(
			PolicyTemplateCategory category) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getPolicyTemplateCategorys(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Script module category methods, including the lookup by name, forward unchanged.
	 */
	@Override
	public ScriptModuleCategory getScriptModuleCategoryForName(String catName)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getScriptModuleCategoryForName(catName);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public ScriptModuleCategory insertScriptModuleCategory(
			ScriptModuleCategory category) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertScriptModuleCategory(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updateScriptModuleCategory(ScriptModuleCategory category)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateScriptModuleCategory(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void deleteScriptModuleCategory(ScriptModuleCategory category)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.deleteScriptModuleCategory(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Collection getRootScriptModuleCategorys() throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getRootScriptModuleCategorys();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public ScriptModuleCategory getScriptModuleCategory(ScriptModule scriptModule)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getScriptModuleCategory(scriptModule);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Admin rights are the delegate's answer; with no delegate this throws, rather than returning
	 * false as the access checks further down do.
	 */
	@Override
	public boolean hasAdminRights() throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.hasAdminRights();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * The server object is taken from the delegate.
	 */
	@Override
	public ServerDunesObject getServerObject() throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getServerObject();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Version histories are stored only by the delegate; this block never touches the loader.
	 */
	@Override
	public VersionHistory insertVersionHistory(VersionHistory history)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertVersionHistory(history);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updateVersionHistory(VersionHistory history)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateVersionHistory(history);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void deleteVersionHistory(VersionHistory history)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.deleteVersionHistory(history);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public VersionHistory getVersionHistory(String id) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getVersionHistory(id);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Returns the content of one version as a string fetched from the delegate; version is passed
	 * through as given.
	 */
	@Override
	public String getVersionHistoryContent(VersionHistory history,
			String version) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getVersionHistoryContent(history, version);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Content signatures are likewise kept by the delegate, so imports handled there see the
	 * signatures inserted here.
	 */
	@Override
	public ContentSignature insertContentSignature(ContentSignature signature)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertContentSignature(signature);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updateContentSignature(ContentSignature signature)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateContentSignature(signature);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void deleteContentSignature(ContentSignature signature)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.deleteContentSignature(signature);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public ContentSignature getContentSignature(String id)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getContentSignature(id);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Child counts for policy template and script module categories come from the delegate.
	 */
	@Override
	public long getChildsCountForPolicyTemplateCategory(
			PolicyTemplateCategory category) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getChildsCountForPolicyTemplateCategory(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public long getChildsCountForScriptModueCategory(
			ScriptModuleCategory scriptModueCategory) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getChildsCountForScriptModueCategory(scriptModueCategory);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * The cast to IUserToken makes the compiler pick the IUserToken overload. Without it, the more
	 * specific UserToken parameter would select this same method, and it would call itself without
	 * end.
	 */
	@Override
	@Deprecated
	public WorkflowToken executeWorkflow(Workflow wf, Collection attributes,
			UserToken clientToken) throws RemoteException, DunesServerException {
		return executeWorkflow(wf, attributes, (IUserToken) clientToken);
	}

	/**
	 * Execution is handed to the delegate, even for a workflow obtained from the loader through
	 * getWorkflowForId.
	 */
	@Override
	public WorkflowToken executeWorkflow(Workflow workflow,
			Collection attributes, IUserToken clientToken)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.executeWorkflow(workflow, attributes, clientToken);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Fills traceId and parentId with null and calls the six-argument overload, so both entry
	 * points share one null check.
	 */
	@Override
	public WorkflowToken executeWorkflow(String runnerId, String tokenId,
			Collection attributes, IUserToken clientToken)
			throws RemoteException, DunesServerException {
		return executeWorkflow(runnerId, null, null, tokenId, attributes, clientToken);
	}

	/**
	 * The full form: runnerId, traceId, parentId and tokenId pass through as given, nulls
	 * included.
	 */
	@Override
	public WorkflowToken executeWorkflow(String runnerId, String traceId, String parentId, String tokenId,
	        Collection attributes,
	        IUserToken clientToken) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.executeWorkflow(runnerId, traceId, parentId, tokenId, attributes, clientToken);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Forwarded with parentId unchanged.
	 */
	@Override
	public WorkflowToken executeWorkflow(Workflow wf, Collection parameters,
			IUserToken clientToken, String parentId) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.executeWorkflow(wf, parameters, clientToken, parentId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Cancelling by token object and by token id both go to the delegate; no token held by the
	 * loader is touched.
	 */
	@Override
	public void cancelWorkflow(WorkflowToken workflowToken,
			IUserToken clientToken) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.cancelWorkflow(workflowToken, clientToken);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void cancelWorkflow(String WorkflowTokenId, IUserToken clientToken)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.cancelWorkflow(WorkflowTokenId, clientToken);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Unlike getWorkflowTokenStateForId, which checks the loader first, this lookup asks only the
	 * delegate, so a token visible through the state call may not be returned here.
	 */
	@Override
	public WorkflowToken getWorkflowTokenForId(String workflowTokenId)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getWorkflowTokenForId(workflowTokenId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Token storage, including the security context, is handled by the delegate.
	 */
	@Override
	public WorkflowToken insertWorkflowToken(WorkflowToken token,
			WorkflowTokenContent attributes,
			WorkflowExecutionSecurityContext context) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertWorkflowToken(token, attributes, context);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updateWorkflowTokenOnly(WorkflowToken token)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateWorkflowTokenOnly(token);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void deleteWorkflowToken(WorkflowToken token)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.deleteWorkflowToken(token);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Token queries by task, parent and root workflow go to the delegate;
	 * findWorkflowTokensForQuery is the only token search that consults the loader.
	 */
	@Override
	public Collection getWorkflowTokensForTaskId(String id)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getWorkflowTokensForTaskId(id);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Collection getWorkflowTokensForParentWorkflowTokenId(String id)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getWorkflowTokensForParentWorkflowTokenId(id);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Collection getWorkflowTokensForRootWorkflowId(String id)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getWorkflowTokensForRootWorkflowId(id);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Purging completed tokens acts only on the delegate's store.
	 */
	@Override
	public void deleteCompletedWorkflowTokensForRootWorkflowId(String id)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.deleteCompletedWorkflowTokensForRootWorkflowId(id);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public WorkflowTokenContent getWorkflowTokenContent(WorkflowToken token)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getWorkflowTokenContent(token);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updateWorkflowTokenWithContent(WorkflowToken token,
			WorkflowTokenContent content) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateWorkflowTokenWithContent(token, content);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Inserting, updating and deleting workflow categories are forwarded, even though the
	 * categories this proxy returns are rebuilt from loader paths. A delegate that receives one of
	 * those gets a category whose id is a folder path.
	 */
	@Override
	public WorkflowCategory insertWorkflowCategory(WorkflowCategory category)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertWorkflowCategory(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updateWorkflowCategory(WorkflowCategory category)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateWorkflowCategory(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void deleteWorkflowCategory(WorkflowCategory category)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.deleteWorkflowCategory(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Child categories are listed by the delegate, while root and parent categories come from the
	 * loader, so a caller walking the tree draws on both sources.
	 */
	@Override
	public Collection getWorkflowCategorys(WorkflowCategory category)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getWorkflowCategorys(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Sub-workflow tokens and their content are kept only by the delegate.
	 */
	@Override
	public SubWorkflowToken getSubWorkflowTokenForId(String id)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getSubWorkflowTokenForId(id);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public SubWorkflowToken insertSubWorkflowToken(
			SubWorkflowToken subWorkflowToken,
			SubWorkflowTokenContent subWorkflowTokenContent)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertSubWorkflowToken(subWorkflowToken,
					subWorkflowTokenContent);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updateSubWorkflowTokenOnly(SubWorkflowToken subWorkflowToken)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateSubWorkflowTokenOnly(subWorkflowToken);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void deleteSubWorkflowToken(SubWorkflowToken subWorkflowToken)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.deleteSubWorkflowToken(subWorkflowToken);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Collection getAllSubWorkflowTokens() throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getAllSubWorkflowTokens();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Collection getSubWorkflowTokensForWorkflowId(String workflowId)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getSubWorkflowTokensForWorkflowId(workflowId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Collection getSubWorkflowTokensForWorkflowTokenId(String workflowId)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy
					.getSubWorkflowTokensForWorkflowTokenId(workflowId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Collection getSubWorkflowTokensForParentWorkflowTokenId(String id)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getSubWorkflowTokensForParentWorkflowTokenId(id);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public SubWorkflowTokenContent getSubWorkflowTokenContent(
			SubWorkflowToken subWorkflowToken) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getSubWorkflowTokenContent(subWorkflowToken);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updateSubWorkflowTokenWithContent(
			SubWorkflowToken subWorkflowToken,
			SubWorkflowTokenContent subWorkflowTokenContent)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateSubWorkflowTokenWithContent(subWorkflowToken,
					subWorkflowTokenContent);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Lookups of workflow inputs, and the answers to them, go to the delegate.
	 */
	@Override
	public WorkflowInput getWorkflowInputForId(String id)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getWorkflowInputForId(id);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Collection getAllWorkflowInputs() throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getAllWorkflowInputs();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Collection getAllWorkflowInputsForWorkflowId(String id)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getAllWorkflowInputsForWorkflowId(id);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * The status code is passed through; only the delegate interprets it.
	 */
	@Override
	public Collection getWorkflowInputs(int status) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getWorkflowInputs(status);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public WorkflowInput getWorkflowInputForWorkflowTokenId(String id)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getWorkflowInputForWorkflowTokenId(id);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Answers are forwarded as given. canAnswer, further down, is the related permission check,
	 * and it returns false rather than throwing when there is no delegate.
	 */
	@Override
	public void answerWorkflowInput(String workflowInputId, Collection answers)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.answerWorkflowInput(workflowInputId, answers);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public WorkflowInput insertNewWorkflowInput(WorkflowInput workflowInput,
			WorkflowInputContent content) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertNewWorkflowInput(workflowInput, content);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updateWorkflowInputOnly(WorkflowInput workflowInput)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateWorkflowInputOnly(workflowInput);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void deleteWorkflowInput(WorkflowInput workflowInput)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.deleteWorkflowInput(workflowInput);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public WorkflowInputContent getWorkflowInputContent(
			WorkflowInput workflowInput) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getWorkflowInputContent(workflowInput);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updateWorkflowInputWithContent(WorkflowInput workflowInput,
			WorkflowInputContent content) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateWorkflowInputWithContent(workflowInput, content);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Child counts for workflow categories, workflows and tokens come from the delegate, so a
	 * count may differ from the number of workflows getWorkflows lists from the loader for the
	 * same category.
	 */
	@Override
	public long getChildsCountForWorkflowCategory(WorkflowCategory category)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getChildsCountForWorkflowCategory(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public long getChildsCountForWorkflow(Workflow wf) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getChildsCountForWorkflow(wf);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public long getChildsCountForWorkflowToken(WorkflowToken owId)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getChildsCountForWorkflowToken(owId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Credential changes and purges act on tokens in the delegate.
	 */
	@Override
	public void changeWorkflowTokenCredential(String workflowTokenId,
			IUserToken clientToken) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.changeWorkflowTokenCredential(workflowTokenId,
					clientToken);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void purgeWorkflowTokensByDistinctWorkflowId()
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.purgeWorkflowTokensByDistinctWorkflowId();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Configuration categories and items are forwarded with no local handling.
	 */
	@Override
	public ConfigCategory insertConfigCategory(ConfigCategory category)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertConfigCategory(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updateConfigCategory(ConfigCategory category)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateConfigCategory(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void deleteConfigCategory(ConfigCategory category)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.deleteConfigCategory(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Collection getAllConfigCategorys() throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getAllConfigCategorys();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public ConfigCategory getConfigCategory(ConfigItem configItem)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getConfigCategory(configItem);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * The lookup by name is resolved by the delegate.
	 */
	@Override
	public ConfigItem getConfigItemForName(String name) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getConfigItemForName(name);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public ConfigItem insertConfigItem(ConfigItem configItem)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertConfigItem(configItem);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updateConfigItem(ConfigItem configItem) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateConfigItem(configItem);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void deleteConfigItem(ConfigItem configItem) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.deleteConfigItem(configItem);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Collection getAllConfigItems() throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getAllConfigItems();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Collection getConfigItems(ConfigCategory category)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getConfigItems(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Scheduled tasks are kept by the delegate; insert, update and state changes are forwarded one
	 * to one.
	 */
	@Override
	public Task getTaskForId(String taskId) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getTaskForId(taskId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Task insertTask(Task task) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertTask(task);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updateTask(Task task) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateTask(task);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * The state code and date are passed as given; no range check is made here.
	 */
	@Override
	public void updateTaskState(Task task, int state, Date stateDate)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateTaskState(task, state, stateDate);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void deleteTask(Task task) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.deleteTask(task);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Suspending and resuming tasks are delegate operations.
	 */
	@Override
	public void suspendTask(Task task) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.suspendTask(task);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void resumeTask(Task task) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.resumeTask(task);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Collection getAllTasks() throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getAllTasks();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * The date range is forwarded as it is.
	 */
	@Override
	public Collection getTasksFromDateToDate(Date start, Date end)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getTasksFromDateToDate(start, end);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Tasks for a workflow are found by the delegate, including for a workflow served from the
	 * loader.
	 */
	@Override
	public Collection getTasks(Workflow workflow) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getTasks(workflow);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Collection getWorkflowTokens(Task task) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getWorkflowTokens(task);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public long getChildsCountForTask(Task task) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getChildsCountForTask(task);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Plug-in finder calls, relations, type metadata and module commands make up the SDK block;
	 * this proxy forwards each of them to the delegate.
	 */
	@Override
	public List findRelation(String modelName, String typeName,
			String relationObjectId, ConvertorContext context)
			throws SDKNoSuchTypeException, SDKFinderException, RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.findRelation(modelName, typeName,
					relationObjectId, context);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public int hasChildrenInRelation(String modelName, String typeName,
			String objectId) throws SDKNoSuchTypeException, SDKFinderException,
			RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.hasChildrenInRelation(modelName, typeName,
					objectId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Invalidation requests for a plug-in, or for one of its objects, are forwarded.
	 */
	@Override
	public void invalidateSDKPlugin(String moduleName)
			throws SDKNoSuchTypeException, SDKFinderException, RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.invalidateSDKPlugin(moduleName);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void invalidateSDKObject(String moduleName, String objectId)
			throws SDKNoSuchTypeException, SDKFinderException, RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.invalidateSDKObject(moduleName, objectId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Type lists, with or without hidden types, come from the delegate.
	 */
	@Override
	public String[] getAvailableTypes() throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getAvailableTypes();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public String[] getAvailableTypesEx(boolean includeHidden) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getAvailableTypesEx(includeHidden);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public FinderAttribute[] getAttributesForType(String modelName)
			throws SDKNoSuchTypeException, RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getAttributesForType(modelName);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public SDKTypeRelation[] getRelationsForType(String typeName)
			throws SDKNoSuchTypeException, RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getRelationsForType(typeName);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public FinderEvent[] getEventsForType(String typeName)
			throws SDKNoSuchTypeException, RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getEventsForType(typeName);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * The image bytes for a type are returned exactly as the delegate supplies them.
	 */
	@Override
	public byte[] getImageDataForType(String typeUri)
			throws SDKNoSuchTypeException, RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getImageDataForType(typeUri);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public ModuleInfo[] getAllModuleInfo() throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getAllModuleInfo();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Module commands run in the delegate; SDKModuleExecuteCommandException passes through to the
	 * caller.
	 */
	@Override
	public void executePluginCommand(String moduleName, String command)
			throws SDKModuleExecuteCommandException, RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.executePluginCommand(moduleName, command);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Plug-in finder search, separate from findForQuery; it never consults the loader.
	 */
	@Override
	public DunesQueryResult find(String typeName, String query, ConvertorContext context)
			throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.find(typeName, query, context);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Access-right records are read and written through the delegate.
	 */
	@Override
	public Collection getAccessRights(String id) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getAccessRights(id);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public AccessRights insertAccessRights(AccessRights ar) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertAccessRights(ar);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updateAccessRights(AccessRights ar) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateAccessRights(ar);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void deleteAccessRights(AccessRights ar) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.deleteAccessRights(ar);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * LDAP searches and element lookups throw when there is no delegate, but getLdapUser just
	 * below returns null instead.
	 */
	@Override
	public DunesQueryResult searchLdapElements(DunesQuery dq) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.searchLdapElements(dq);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public LdapElement getLdapElement(String dn) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getLdapElement(dn);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Returns null when there is no delegate, so a null answer may mean either no such user or no
	 * delegate.
	 */
	@Override
	public LdapUser getLdapUser(String dn) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getLdapUser(dn);
		} else {
			return null;
		}
	}

	/**
	 * Returns false when there is no delegate, so no user may answer a workflow input then.
	 */
	@Override
	public boolean canAnswer(VSOUser user, WorkflowInput workflowInput) throws RemoteException {
		if (originalProxy != null) {
			return originalProxy.canAnswer(user, workflowInput);
		} else {
			return false;
		}
	}

	/**
	 * Package records are held by the delegate; the packages the ModuleLoader read from URLs are
	 * not reported by these methods.
	 */
	@Override
	public Package insertPackage(Package pkg) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertPackage(pkg);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Package insertNewPackage(Package pkg, PackageContent content) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertNewPackage(pkg, content);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updatePackageOnly(Package pkg) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updatePackageOnly(pkg);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void deletePackage(Package pkg) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.deletePackage(pkg);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Collection getAllPackages() throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getAllPackages();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Collection getPackagesForObjectId(String objectId) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getPackagesForObjectId(objectId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Reads and writes of package content go to the delegate.
	 */
	@Override
	public PackageContent getPackageContent(Package pkg) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getPackageContent(pkg);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updatePackageWithContent(Package pkg, PackageContent content) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updatePackageWithContent(pkg, content);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Library and custom package infos describe the delegate's packages.
	 */
	@Override
	public PackageInfo[] getLibraryPackageInfos() throws DunesServerException, RemoteException {
		if (originalProxy != null) {
			return originalProxy.getLibraryPackageInfos();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public PackageInfo[] getCustomPackageInfos() throws DunesServerException, RemoteException {
		if (originalProxy != null) {
			return originalProxy.getCustomPackageInfos();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Both extract methods run in the delegate, one on raw bytes and one on a server-side file
	 * name.
	 */
	@Override
	public PackageImport extractPackageImportFromFileData(byte[] fileData) throws DunesServerException, RemoteException {
		if (originalProxy != null) {
			return originalProxy.extractPackageImportFromFileData(fileData);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public PackageImport extractPackageImportFromServerFile(String fileName) throws DunesServerException, RemoteException {
		if (originalProxy != null) {
			return originalProxy.extractPackageImportFromServerFile(fileName);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Import and cancel act on a PackageImport, such as one returned by the extract methods above;
	 * both go to the same delegate.
	 */
	@Override
	public Package importPackage(PackageImport packageImport) throws DunesServerException, RemoteException {
		if (originalProxy != null) {
			return originalProxy.importPackage(packageImport);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void cancelImportPackage(PackageImport packageImport) throws DunesServerException, RemoteException {
		if (originalProxy != null) {
			originalProxy.cancelImportPackage(packageImport);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Two export overloads, one taking export options and the other a password; both forward the
	 * certificates array unchanged.
	 */
	@Override
	public byte[] getExportDataForPackage(Package pkg, X509Certificate[] certificates, PackageExportOption option) throws DunesServerException, RemoteException {
		if (originalProxy != null) {
			return originalProxy.getExportDataForPackage(pkg, certificates, option);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public byte[] getExportDataForPackage(Package pkg, X509Certificate[] certificates, String password) throws DunesServerException, RemoteException {
		if (originalProxy != null) {
			return originalProxy.getExportDataForPackage(pkg, certificates, password);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Certificate listing, import and removal, and the self certificate, all come from the
	 * delegate.
	 */
	@Override
	public X509Certificate[] getAvailableCertificates() throws DunesServerException, RemoteException {
		if (originalProxy != null) {
			return originalProxy.getAvailableCertificates();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public boolean importCertificate(X509Certificate certificate, boolean persistent) throws DunesServerException, RemoteException {
		if (originalProxy != null) {
			return originalProxy.importCertificate(certificate, persistent);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public boolean removeCertificate(X509Certificate certificate) throws DunesServerException, RemoteException {
		if (originalProxy != null) {
			return originalProxy.removeCertificate(certificate);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public X509Certificate getSelfCertificate() throws DunesServerException, RemoteException {
		if (originalProxy != null) {
			return originalProxy.getSelfCertificate();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public byte[] createSelfCertificateSigningRequest() throws DunesServerException, RemoteException {
		if (originalProxy != null) {
			return originalProxy.createSelfCertificateSigningRequest();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Signature verification runs in the delegate; a bad signature surfaces as whatever exception
	 * the delegate throws.
	 */
	@Override
	public void checkSignature(X509Certificate certificate, byte[] sig, byte[] data) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.checkSignature(certificate, sig, data);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Custom properties are forwarded in full.
	 */
	@Override
	public CustomProperty getCustomPropertyForId(String customPropertyId) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getCustomPropertyForId(customPropertyId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public CustomProperty insertCustomProperty(CustomProperty customProperty) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertCustomProperty(customProperty);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updateCustomProperty(CustomProperty customProperty) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateCustomProperty(customProperty);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void deleteCustomProperty(CustomProperty customProperty) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.deleteCustomProperty(customProperty);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Collection getAllCustomPropertyPossibleKeys() throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getAllCustomPropertyPossibleKeys();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Configuration elements and their categories are forwarded the same way, including import
	 * with ConfigurationImportOptions.
	 */
	@Override
	public ConfigurationElement insertConfigurationElement(ConfigurationElement configuration) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertConfigurationElement(configuration);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updateConfigurationElementOnly(ConfigurationElement configuration) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateConfigurationElementOnly(configuration);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void deleteConfigurationElement(ConfigurationElement configuration) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.deleteConfigurationElement(configuration);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public ConfigurationElement insertNewConfigurationElement(ConfigurationElement configuration, ConfigurationElementContent content, VersionHistory versionHistory)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertNewConfigurationElement(configuration, content, versionHistory);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public List getConfigurationElements(ConfigurationElementCategory category) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getConfigurationElements(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public ConfigurationElement importConfigurationElement(
			ConfigurationElement configuration,
			ConfigurationElementContent content,
			VersionHistory versionHistory,
			ContentSignature contentSignature,
			ConfigurationImportOptions importOptions) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.importConfigurationElement(configuration, content, versionHistory, contentSignature, importOptions);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public ConfigurationElementContent getConfigurationElementContent(ConfigurationElement configuration) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getConfigurationElementContent(configuration);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updateConfigurationElementWithContent(ConfigurationElement configuration, ConfigurationElementContent content)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateConfigurationElementWithContent(configuration, content);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public ConfigurationElementCategory insertConfigurationElementCategory(ConfigurationElementCategory category) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertConfigurationElementCategory(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updateConfigurationElementCategory(ConfigurationElementCategory category) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateConfigurationElementCategory(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void deleteConfigurationElementCategory(ConfigurationElementCategory category) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.deleteConfigurationElementCategory(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public List getRootConfigurationElementCategorys() throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getRootConfigurationElementCategorys();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public ConfigurationElementCategory getConfigurationElementCategory(ConfigurationElement configuration) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getConfigurationElementCategory(configuration);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Parent and child configuration categories are resolved by the delegate, not by path as
	 * workflow categories are.
	 */
	@Override
	public ConfigurationElementCategory getParentConfigurationElementCategory(ConfigurationElementCategory category) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getParentConfigurationElementCategory(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public List getConfigurationElementCategorys(ConfigurationElementCategory category) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getConfigurationElementCategorys(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public long getChildsCountForConfigurationElementCategory(ConfigurationElementCategory category) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getChildsCountForConfigurationElementCategory(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Resource elements and their categories are forwarded the same way.
	 */
	@Override
	public ResourceElement insertResourceElement(ResourceElement resourceElement) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertResourceElement(resourceElement);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updateResourceElementOnly(ResourceElement resourceElement) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateResourceElementOnly(resourceElement);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void deleteResourceElement(ResourceElement resourceElement) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.deleteResourceElement(resourceElement);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public ResourceElement insertNewResourceElement(ResourceElement resourceElement, ResourceElementContent content, VersionHistory versionHistory)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertNewResourceElement(resourceElement, content, versionHistory);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public List getResourceElements(ResourceElementCategory category) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getResourceElements(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public ResourceElement importResourceElement(ResourceElement resourceElement, ResourceElementContent content,
			VersionHistory versionHistory, ContentSignature contentSignature) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.importResourceElement(resourceElement, content, versionHistory, contentSignature);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public ResourceElementContent getResourceElementContent(ResourceElement resourceElement) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getResourceElementContent(resourceElement);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updateResourceElementWithContent(ResourceElement resourceElement, ResourceElementContent content)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateResourceElementWithContent(resourceElement, content);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Updates the content and returns it in a single delegate call.
	 */
	@Override
	public ResourceElementContent updateAndGetResourceElementContent(ResourceElement resourceElement, ResourceElementContent content)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.updateAndGetResourceElementContent(resourceElement, content);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public ResourceElementCategory insertResourceElementCategory(ResourceElementCategory category) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertResourceElementCategory(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updateResourceElementCategory(ResourceElementCategory category) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateResourceElementCategory(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void deleteResourceElementCategory(ResourceElementCategory category) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.deleteResourceElementCategory(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public List getRootResourceElementCategorys() throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getRootResourceElementCategorys();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public ResourceElementCategory getResourceElementCategory(ResourceElement resourceElement) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getResourceElementCategory(resourceElement);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public ResourceElementCategory getParentResourceElementCategory(ResourceElementCategory category) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getParentResourceElementCategory(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public List getResourceElementCategorys(ResourceElementCategory category) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getResourceElementCategorys(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public long getChildsCountForResourceElementCategory(ResourceElementCategory category) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getChildsCountForResourceElementCategory(category);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Authorization elements and references are forwarded in full.
	 */
	@Override
	public AuthorizationElement getAuthorizationElementForId(String authorizationElementId) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getAuthorizationElementForId(authorizationElementId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public AuthorizationElement insertAuthorizationElement(AuthorizationElement authorizationElement) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertAuthorizationElement(authorizationElement);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updateAuthorizationElement(AuthorizationElement authorizationElement) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateAuthorizationElement(authorizationElement);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void deleteAuthorizationElement(AuthorizationElement authorizationElement) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.deleteAuthorizationElement(authorizationElement);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public AuthorizationElement getAuthorizationElement(AuthorizationReference authorizationReference) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getAuthorizationElement(authorizationReference);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public AuthorizationReference getAuthorizationReferenceForId(String authorizationReferenceId) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getAuthorizationReferenceForId(authorizationReferenceId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public AuthorizationReference insertAuthorizationReference(AuthorizationReference authorizationReference) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.insertAuthorizationReference(authorizationReference);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void updateAuthorizationReference(AuthorizationReference authorizationReference) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateAuthorizationReference(authorizationReference);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void deleteAuthorizationReference(AuthorizationReference authorizationReference) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.deleteAuthorizationReference(authorizationReference);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public List getAuthorizationReferences(AuthorizationElement authorizationElement) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getAuthorizationReferences(authorizationElement);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * The return type string is passed through for the delegate to match.
	 */
	@Override
	public List getAuthorizationReferencesForReturnType(String returnType) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getAuthorizationReferencesForReturnType(returnType);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Returns false when there is no delegate, like hasAccessRights and canAnswer.
	 */
	@Override
	public boolean isOwnedByUser(IAccessRightsOwner io, VSOUser user) throws RemoteException {
		if (originalProxy != null) {
			return originalProxy.isOwnedByUser(io, user);
		} else {
			return false;
		}
	}

	/**
	 * Returns the same loader instance this proxy reads, not a copy, so the caller both sees and
	 * affects the packages served here.
	 */
	public ModuleLoader getModuleLoader() {
		return moduleLoader;
	}

	/**
	 * Breakpoints are stored by the delegate, even for workflows served from the loader; wfId,
	 * elementId and line pass through unchecked.
	 */
	@Override
	public Breakpoint addBreakpoint(String wfId, String elementId, int line)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.addBreakpoint(wfId, elementId, line);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Breakpoint getBreakpoint(String breakPointId)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getBreakpoint(breakPointId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public List<Breakpoint> getAllBreakpoints() throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getAllBreakpoints();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public List<Breakpoint> getBreakpointsForWorkflow(String workflowId)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getBreakpointsForWorkflow(workflowId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void removeBreakpoint(String bpId) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.removeBreakpoint(bpId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Removing, enabling and disabling act on breakpoint ids that the delegate issued.
	 */
	@Override
	public void removeAllBreakpoints() throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.removeAllBreakpoints();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void enableBreakpoint(String bpId) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.enableBreakpoint(bpId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void disableBreakpoint(String bpId) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.disableBreakpoint(bpId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Debug locations and script slot entries are read from the delegate.
	 */
	@Override
	public List getAllDebugLocations() throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getAllDebugLocations();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public DebugLocation getDebugLocation(String wfId) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getDebugLocation(wfId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public List getScriptSlotEntries(String workflowTokenId, String slotName)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getScriptSlotEntries(workflowTokenId, slotName);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Debug runs start in the delegate with the given options, as executeWorkflow does.
	 */
	@Override
	public WorkflowToken debugWorkflow(Workflow wf, Collection atts,
			IUserToken clientToken, DebugOptions debugOptions)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.debugWorkflow(wf, atts, clientToken,
					debugOptions);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Stepping and evaluation address a debug location by its id in the delegate.
	 */
	@Override
	public void stepOver(String debugLocationId) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.stepOver(debugLocationId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void stepInto(String debugLocationId) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.stepInto(debugLocationId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void stepReturn(String debugLocationId) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.stepReturn(debugLocationId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public String evalScript(String debugLocationId, String script)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.evalScript(debugLocationId, script);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Attribute changes made while debugging are applied by the delegate.
	 */
	@Override
	public void applyAttributes(String debugLocationId,
			Collection<WorkflowTokenAttribute> atts) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.applyAttributes(debugLocationId, atts);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Suspend and resume by token id act on the delegate's tokens.
	 */
	@Override
	public void suspend(String workflowTokenId) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.suspend(workflowTokenId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void resume(String workflowTokenId) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.resume(workflowTokenId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Remote locks are managed by the delegate; all four arguments are passed through.
	 */
	@Override
	public LockingInfo tryLockRemote(String lockName, String domain,
			String user, String description) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy
					.tryLockRemote(lockName, domain, user, description);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public void unlockRemote(LockingInfo cid) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			originalProxy.unlockRemote(cid);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public String getLockDescriptionRemote(String lockId)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getLockDescriptionRemote(lockId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Lock queries report the delegate's locks.
	 */
	@Override
	public boolean hasLockRemote(String lockKey) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.hasLockRemote(lockKey);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public LockingInfo[] getAllLockingInfo() throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getAllLockingInfo();
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * The lookups by id from here, for policy templates, SDK objects, packages, configuration
	 * elements and resource elements, all go to the delegate.
	 */
	@Override
	public PolicyTemplate getPolicyTemplateForId(String id)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getPolicyTemplateForId(id);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Object findForId(String typeName, String id,
			ConvertorContext context) throws SDKNoSuchTypeException,
			SDKFinderException, RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.findForId(typeName, id, context);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Package getPackageForId(String packageId) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getPackageForId(packageId);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Package getPackageForName(String packageName) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getPackageForName(packageName);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public ConfigurationElement getConfigurationElementForId(String id)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getConfigurationElementForId(id);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public ResourceElement getResourceElementForId(String id)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getResourceElementForId(id);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Workflow categories by id are resolved by the delegate, not through FileWorkflowHelper, so
	 * passing a path id built by getParentWorkflowCategory here asks the delegate about a path.
	 */
	@Override
	public WorkflowCategory getWorkflowCategoryForId(String id)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getWorkflowCategoryForId(id);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Token comparison throws when there is no delegate, while isValidUser below returns false.
	 */
	@Override
	public boolean isSameToken(IUserToken sameToken) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.isSameToken(sameToken);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * Returns false when there is no delegate, so every user token counts as invalid then.
	 */
	@Override
	public boolean isValidUser(IUserToken userToken) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.isValidUser(userToken);
		} else {
			return false;
		}
	}

	/**
	 * Returns false when there is no delegate, which denies every access right; accessRigth is
	 * passed as given.
	 */
	@Override
	public boolean hasAccessRights(IAccessRightsOwner owner, VSOUser user,
			char accessRigth) throws RemoteException {
		if (originalProxy != null) {
			return originalProxy.hasAccessRights(owner, user, accessRigth);
		} else {
			return false;
		}
	}

	/**
	 * The version-history methods from here return null when there is no delegate instead of
	 * throwing, so callers must check for null.
	 */
	@Override
	public Workflow revertWorkflowToVersion(Workflow workflow, String versionId)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.revertWorkflowToVersion(workflow, versionId);
		} else {
			return null;
		}
	}

	@Override
	public Workflow restoreWorkflowFromVersionHistory(String workflowId,
			WorkflowCategory category) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.restoreWorkflowFromVersionHistory(workflowId, category);
		} else {
			return null;
		}
	}

	@Override
	public VersionHistory loadVersionHistoryContent(
			VersionHistory versionHistory) throws RemoteException,
			DunesServerException {
		if (originalProxy != null) {
			return originalProxy.loadVersionHistoryContent(versionHistory);
		} else {
			return null;
		}
	}

	/**
	 * Here null means there is no delegate.
	 */
	@Override
	public Collection<VersionHistory> findDeletedVersionHistoriesByType(
			String type) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy
					.findDeletedVersionHistoriesByType(type);
		} else {
			return null;
		}
	}

	/**
	 * The node, orphan and adoption methods from here throw UnsupportedOperationException when
	 * there is no delegate, some with a message and some without.
	 */
	@Override
	public String getCurrentNodeInstanceId() {
		if (originalProxy != null) {
			return originalProxy.getCurrentNodeInstanceId();
		}
		throw new UnsupportedOperationException();
	}

	@Override
    public boolean updateWorkflowTokenRunningInstanceIdIfNotSet(String wftId, String niId) {
		if (originalProxy != null) {
			return originalProxy.updateWorkflowTokenRunningInstanceIdIfNotSet(wftId, niId);
		}
		throw new UnsupportedOperationException();
    }

	/**
	 * The raw Collection cast adapts the delegate's result to the declared
	 * Collection<WorkflowToken>; the elements are not checked here.
	 */
	@Override
    public Collection<WorkflowToken> getWorkflowTokensOrphaned() {
		if (originalProxy != null) {
			return (Collection) originalProxy.getWorkflowTokensOrphaned();
		}
		throw new UnsupportedOperationException();
    }

	@Override
    public boolean adoptWorkflowToken(String tokenId, String instanceId,
            String domain) {
		if (originalProxy != null) {
			return originalProxy.adoptWorkflowToken(tokenId, instanceId, domain);
		}
		throw new UnsupportedOperationException();
    }

	@Override
    public boolean abandonWorkflowTokens(String nodeInstanceId) {
		if (originalProxy != null) {
			return originalProxy.abandonWorkflowTokens(nodeInstanceId);
		}
		throw new UnsupportedOperationException();
    }

	/**
	 * The explicit return after forwarding is needed because the exception below is not in an else
	 * branch.
	 */
	@Override
    public void startPolicy(Policy policy, IUserToken clientToken) throws RemoteException,
            DunesServerException {
		if (originalProxy != null) {
			originalProxy.startPolicy(policy, clientToken);
			return;
		}
		throw new UnsupportedOperationException();
    }

	@Override
    public Collection<? extends IModelObject> getPolicyOrphaned() {
		if (originalProxy != null) {
			return originalProxy.getPolicyOrphaned();
		}
		throw new UnsupportedOperationException();
    }

	/**
	 * Same raw cast as in getWorkflowTokensOrphaned, here for tasks.
	 */
	@Override
    public Collection<Task> getTasksOrphaned() throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return (Collection) originalProxy.getTasksOrphaned();
		}
		throw new UnsupportedOperationException("Not implemented yet!!!");
    }

	/**
	 * Task adoption forwards the three ids unchanged.
	 */
	@Override
    public boolean adoptTask(String taskId, String instanceId,
            String domain) {
		if (originalProxy != null) {
			return originalProxy.adoptTask(taskId, instanceId, domain);
		}
		throw new UnsupportedOperationException("Not implemented yet!!!");
    }

	/**
	 * Returns the updated policy that the delegate supplies.
	 */
	@Override
    public Policy updatePolicyState(Policy policy, String newState)
            throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.updatePolicyState(policy, newState);
		}
		throw new UnsupportedOperationException("Not implemented yet!!!");
    }

	@Override
    public void stopPolicy(Policy policy, IUserToken clientToken) throws RemoteException,
            DunesServerException {
		if (originalProxy != null) {
			originalProxy.stopPolicy(policy, clientToken);
			return;
		}
		throw new UnsupportedOperationException("Not implemented yet!!!");
    }

	/**
	 * Adopting a policy is a delegate operation, with the same forward-then-return pattern.
	 */
	@Override
    public void adoptPolicy(Policy policy) throws RemoteException,
            DunesServerException {
		if (originalProxy != null) {
			originalProxy.adoptPolicy(policy);
			return;
		}
		throw new UnsupportedOperationException("Not implemented yet!!!");
    }

	@Override
    public boolean adoptWorkflowInput(String wfInputId, String instanceId) {
		if (originalProxy != null) {
			return originalProxy.adoptWorkflowInput(wfInputId, instanceId);
		}
		throw new UnsupportedOperationException("Not implemented yet!!!");
    }

	/**
	 * Returns null when there is no delegate, unlike the boolean access checks, which return
	 * false.
	 */
	@Override
    public ClientObjectAccessRights getAccessRightsOver(
            IAccessRightsOwner owner, VSOUser user) throws RemoteException {
		if (originalProxy != null) {
			return originalProxy.getAccessRightsOver(owner, user);
		} else {
			return null;
		}
    }

	/**
	 * Tag methods forward unchanged; tagging state is kept only in the delegate.
	 */
	@Override
    public List<String> findAllTagsInUse() throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.findAllTagsInUse();
		}
		throw new UnsupportedOperationException("Not implemented yet!!!");
    }

	@Override
    public List<Object> queryByTags(TagQuery tagQuery)
            throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.queryByTags(tagQuery);
		}
		throw new UnsupportedOperationException("Not implemented yet!!!");
    }

	/**
	 * Returns the tag instance the delegate creates.
	 */
	@Override
    public TagInstance tag(TagObjectCommand cmd) throws RemoteException,
            DunesServerException {
		if (originalProxy != null) {
			return originalProxy.tag(cmd);
		}
		throw new UnsupportedOperationException("Not implemented yet!!!");
    }

	@Override
    public void untag(UntagObjectCommand cmd) throws RemoteException,
            DunesServerException {
		if (originalProxy != null) {
			originalProxy.untag(cmd);
			return;
		}
		throw new UnsupportedOperationException("Not implemented yet!!!");
    }

	@Override
    public List<TagInstance> findTagsForObject(String encodedId,
            SearchScope scope) throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.findTagsForObject(encodedId, scope);
		}
		throw new UnsupportedOperationException("Not implemented yet!!!");
    }

	@Override
    public List<String> findTagNamesByOwner(String owner) {
		if (originalProxy != null) {
			return originalProxy.findTagNamesByOwner(owner);
		}
		throw new UnsupportedOperationException("Not implemented yet!!!");
    }

	@Override
    public List<String> findAllTagOwners() {
		if (originalProxy != null) {
			return originalProxy.findAllTagOwners();
		}
		throw new UnsupportedOperationException("Not implemented yet!!!");
    }

	@Override
    public List<TagInstance> findTagsByTagNameAndOwner(String tagName,
            String owner) {
		if (originalProxy != null) {
			return originalProxy.findTagsByTagNameAndOwner(tagName, owner);
		}
		throw new UnsupportedOperationException("Not implemented yet!!!");
    }

	/**
	 * Bulk removal and import of tags are forwarded; each throws UnsupportedOperationException
	 * when there is no delegate.
	 */
	@Override
    public void removeTagsOwnedBy(String owner) throws DunesServerException {
		if (originalProxy != null) {
			originalProxy.removeTagsOwnedBy(owner);
			return;
		}
		throw new UnsupportedOperationException("Not implemented yet!!!");
    }

	@Override
    public void importTags(ImportTagsCommand cmd) throws DunesServerException {
		if (originalProxy != null) {
			originalProxy.importTags(cmd);
			return;
		}
		throw new UnsupportedOperationException("Not implemented yet!!!");
    }

	/**
	 * Returns null whether or not a delegate is set; originalProxy is never asked, so callers get
	 * no state map through this proxy.
	 */
	@Override
	public Map<String, String> getAllPolicyStates() throws RemoteException,
			DunesServerException {
		return null;
	}

	/**
	 * Ignores the token even when a delegate is present, so the delegate never sees this stack
	 * update.
	 */
	@Override
	public void updateWorkflowTokenStackForDisplayOnly(WorkflowToken token)
			throws RemoteException, DunesServerException {
		// intentionally a no-op
	}

	/**
	 * QuerySpec overloads of the SDK finder methods, forwarded like their plain counterparts.
	 */
	@Override
	public DunesQueryResult find(String typeName, String query, QuerySpec querySpec,
			ConvertorContext context) throws SDKNoSuchTypeException,
			SDKFinderException, RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.find(typeName, query, querySpec, context);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public Object findForId(String typeName, String id, QuerySpec querySpec,
			ConvertorContext context) throws SDKNoSuchTypeException,
			SDKFinderException, RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.findForId(typeName, id, querySpec, context);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public List findRelation(String modelName, String typeName, String relationObjectId,
			QuerySpec querySpec, ConvertorContext context) throws SDKNoSuchTypeException,
			SDKFinderException, RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.findRelation(modelName, typeName, relationObjectId, querySpec, context);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	@Override
	public int hasChildrenInRelation(String modelName, String typeName, String objectId,
			QuerySpec querySpec) throws SDKNoSuchTypeException, SDKFinderException,
			RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.hasChildrenInRelation(modelName, typeName, objectId, querySpec);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}
	
	/**
	 * The delegate decides whether the named module supports queries.
	 */
	@Override
	public boolean hasQuerySupport(String moduleName) throws SDKNoSuchTypeException,
			SDKFinderException, RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.hasQuerySupport(moduleName);
		} else {
			throw new NullPointerException("originalProxy is null");
		}
	}

	/**
	 * The log paging methods forward owner ids, levels, paging tokens and page sizes untouched;
	 * with no delegate they throw UnsupportedOperationException.
	 */
	@Override
	public LogPageResult<ScriptingExecutionLog, IPagingToken> getPrevLogsPage(
			String ownerId, int logLevel, IPagingToken pagingToken, int pageSize) {
		if (originalProxy != null) {
			return originalProxy.getPrevLogsPage(ownerId, logLevel, pagingToken, pageSize);
		}
		throw new UnsupportedOperationException("Not implemented yet!!!");
	}

	@Override
	public LogPageResult<ScriptingExecutionLog, IPagingToken> getLogs(
			String ownerId, int logLevel, ScriptingExecutionLog targetLog, int pageSize,
			boolean reversePaging) {
		if (originalProxy != null) {
			return originalProxy.getLogs(ownerId, logLevel, targetLog, pageSize, reversePaging);
		}
		throw new UnsupportedOperationException("Not implemented yet!!!");
	}

	@Override
	public LogPageResult<ScriptingExecutionLog, IPagingToken> getNextLogsPage(
			String ownerId, int logLevel, IPagingToken pagingToken, int pageSize) {
		if (originalProxy != null) {
			return originalProxy.getNextLogsPage(ownerId, logLevel, pagingToken, pageSize);
		}
		throw new UnsupportedOperationException("Not implemented yet!!!");
	}

	/**
	 * Calls originalProxy directly with no null branch, so with no delegate the JVM raises a
	 * NullPointerException that has no message.
	 */
	@Override
	public void installPluginDynamically(IVSOFactoryClient client, File file, String pluginId)
			throws DunesServerException {
		originalProxy.installPluginDynamically(client, file, pluginId);
	}

	/**
	 * Script log info and log trace ids are stored against the token in the delegate.
	 */
	@Override
	public void updateWorkflowTokenScriptLogInfo(String tokenId, String scriptLogInfo)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateWorkflowTokenScriptLogInfo(tokenId, scriptLogInfo);
			return;
		}
		throw new UnsupportedOperationException("Not implemented yet!!!");
	}

	@Override
	public String getWorkflowTokenScriptLogInfo(String tokenId)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getWorkflowTokenScriptLogInfo(tokenId);
		}
		throw new UnsupportedOperationException("Not implemented yet!!!");
	}

	@Override
	public String getLogTraceId(String tokenId)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getLogTraceId(tokenId);
		}
		throw new UnsupportedOperationException("Not implemented yet!!!");
	}

	@Override
	public void updateLogTraceId(String tokenId, String traceId)
			throws RemoteException, DunesServerException {
		if (originalProxy != null) {
			originalProxy.updateLogTraceId(tokenId, traceId);
			return;
		}
		throw new UnsupportedOperationException("Not implemented yet!!!");
	}

	/**
	 * Returns false and never calls originalProxy, whether or not one is set.
	 */
	@Override
    public boolean abandonTasks(String nodeInstanceId) {
	    return false;
    }

	/**
	 * The domain list comes from the delegate; with no delegate this throws
	 * UnsupportedOperationException.
	 */
	@Override
    public List<String> getAvailableDomains() throws RemoteException,
            DunesServerException {
		if (originalProxy != null) {
			return originalProxy.getAvailableDomains();
		}
		throw new UnsupportedOperationException("Not implemented yet!!!");
    }

}
