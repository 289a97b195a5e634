package com.vmware.o11n.service.factory;

import ch.dunes.jms.LocalPublisher;
import ch.dunes.model.ILogFactory;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.ScriptModuleContent;
import ch.dunes.model.users.VSOUser;
import ch.dunes.model.workflow.SubWorkflowToken;
import ch.dunes.model.workflow.SubWorkflowTokenContent;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenContent;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryFormatException;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.scripting.server.util.DunesActionCall_ognlServer;
import ch.dunes.scripting.server.util.ServerActionHelper;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.vso.sdk.mbean.ScriptingSDK;
import ch.dunes.workflow.engine.mbean.WorkflowEngine;

import com.vmware.o11n.model.loader.ModuleLoader;
import com.vmware.o11n.model.support.WorkflowExecutionSecurityContext;
import com.vmware.o11n.security.ServerSecurityContext;
import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.security.support.SecurityContextHolder;
import com.vmware.o11n.service.cluster.INodeService;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;
import com.vmware.o11n.service.workflow.runtime.IDebugger;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.jms.JMSException;

/**
 * What the repository holds besides the content folder: what the server creates while it runs,
 * kept in memory (the runs of workflows also in a folder, see {@link RunArchive}), and the actions,
 * read from the content folder. The repository reaches it as the
 * factory made by {@link #newProxy()}: each {@link IVSOFactory} and {@link ILogFactory} method
 * goes to the public method of this class with the same name and number of arguments. The calls
 * run for the user of the current security context (see {@link SecurityContextHolder}).
 */
public class VSOFactoryStore {

	/** the topic on which the clients hear of changes */
	private static final String CHANGES_TOPIC = "PolicyChangesTopic";

	private final VcoSecurityService m_security;
	private final INodeService m_node;
	private final ModuleLoader m_content;

	/** the public methods of this store and of its parts, by name and number of arguments */
	private final Map<String, Method> m_methods = new ConcurrentHashMap<String, Method>();
	private final Map<Method, Object> m_targets = new ConcurrentHashMap<Method, Object>();
	private final List<QueryPart> m_queryParts = new ArrayList<QueryPart>();

	private final Map<String, WorkflowToken> m_tokens = new ConcurrentHashMap<String, WorkflowToken>();
	private final Map<String, WorkflowTokenContent> m_tokenContents = new ConcurrentHashMap<String, WorkflowTokenContent>();
	private final Map<String, String> m_traceIds = new ConcurrentHashMap<String, String>();
	private final Map<String, String> m_scriptLogInfos = new ConcurrentHashMap<String, String>();
	private final Map<String, SubWorkflowToken> m_subTokens = new ConcurrentHashMap<String, SubWorkflowToken>();
	private final Map<String, SubWorkflowTokenContent> m_subTokenContents = new ConcurrentHashMap<String, SubWorkflowTokenContent>();
	private final RunArchive m_runs;

	/**
	 * @param content
	 *            the loader of the content folder, whose actions this store serves
	 * @param runs
	 *            the folder of the runs of workflows, whose runs this store holds from the start
	 */
	public VSOFactoryStore(VcoSecurityService security, INodeService node, ModuleLoader content, File runs) {
		m_security = security;
		m_node = node;
		m_content = content;
		m_runs = new RunArchive(runs);
		m_runs.load(m_tokens, m_tokenContents, m_traceIds);
		addMethods(this);
	}

	/**
	 * @param parts
	 *            the stores of the other areas (policies, elements, ...), whose public methods serve
	 *            the factory's calls of the same name as this store's do
	 */
	public void setParts(List<Object> parts) {
		for (Object part : parts) {
			addMethods(part);
			if (part instanceof QueryPart) {
				m_queryParts.add((QueryPart) part);
			}
		}
	}

	private void addMethods(Object target) {
		for (Method method : target.getClass().getMethods()) {
			if (method.getDeclaringClass() == target.getClass() && !Modifier.isStatic(method.getModifiers())) {
				m_methods.put(method.getName() + "/" + method.getParameterCount(), method);
				m_targets.put(method, target);
			}
		}
	}

	/**
	 * @return a factory whose calls run the methods of this store; a method the store lacks throws
	 *         {@link UnsupportedOperationException}
	 */
	public Object newProxy() {
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IVSOFactory.class, ILogFactory.class },
				(proxy, method, args) -> {
					Object[] arguments = args == null ? new Object[0] : args;
					Method target = method.getDeclaringClass() == Object.class ? method
							: m_methods.get(method.getName() + "/" + arguments.length);
					if (target == null) {
						throw new UnsupportedOperationException("The server's store has no '" + method.getName() + "'");
					}
					try {
						return target.invoke(m_targets.getOrDefault(target, this), arguments);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	// ---------------------------------------------------------------- sessions and the server

	public ServerDunesObject getServerObject() {
		return new ServerDunesObject();
	}

	public String getTopicJndiName() {
		return CHANGES_TOPIC;
	}

	public void disconnect() throws DunesServerException {
		disconnect(true);
	}

	/**
	 * @param destroySession
	 *            whether the session of the current user ends, with its SDK session
	 */
	public void disconnect(boolean destroySession) throws DunesServerException {
		if (destroySession) {
			Bootstrap.getBean(ScriptingSDK.class).destroySDKSession(currentUser().getSessionId());
			m_security.invalidateUserSession(currentUser().getSessionId(), "disconnected");
		}
	}

	public String getCurrentNodeInstanceId() {
		return m_node.getInstanceId();
	}

	/**
	 * @return the user of the current call (e.g. the importer a package import records)
	 */
	public VSOUser getVSOUser() throws DunesServerException {
		return currentUser().getVcoUser();
	}

	/**
	 * @return whether the user of the current call has the administration rights
	 */
	public boolean hasAdminRights() throws DunesServerException {
		return getVSOUser().hasAdminRights();
	}

	/**
	 * @return the name of the user of each open session
	 */
	public List<String> getActiveSessions() {
		List<String> users = new ArrayList<String>();
		for (IVcoUserToken session : m_security.getSessions()) {
			users.add(String.valueOf(session.getPrincipal()));
		}
		return users;
	}

	/**
	 * Publishes the message to the clients on the changes topic (see {@link #getTopicJndiName()}):
	 * a text message of no type, with the property "severity".
	 */
	public void sendAdminMessage(int severity, String message) throws DunesServerException {
		try {
			// a message without "ClientID" would not pass the clients' selector
			Bootstrap.getBean("adminMessagePublisher", LocalPublisher.class).publish(message,
					Map.of("severity", severity, "ClientID", ""));
		} catch (JMSException e) {
			throw new DunesServerException("Unable to send the message", e);
		}
	}

	/**
	 * @return whether the workflows run under the debugger, as its mode says
	 */
	public boolean isInDebugMode() {
		return Boolean.parseBoolean(Bootstrap.getBean(IDebugger.class).getDebugMode());
	}

	// ---------------------------------------------------------------- queries

	/**
	 * A part whose objects the repository's queries search (see {@link #findForQuery}).
	 */
	public interface QueryPart {

		/**
		 * @return the objects of that type that match the query, or null when the part holds no
		 *         objects of that type
		 */
		DunesQueryResult query(String type, DunesQuery query) throws DunesQueryFormatException;
	}

	/**
	 * @return the objects of the part that holds that type that match the query; none when no part
	 *         holds it (the repository searches the content folder before it asks this store)
	 */
	public DunesQueryResult findForQuery(String type, DunesQuery query) throws DunesServerException {
		DunesQueryResult result = partsQuery(type, query);
		return result != null ? result : new DunesQueryResult(new ArrayList<Object>(), 0);
	}

	/**
	 * @return every object of that type (e.g. "Workflow", "ConfigurationElement"): those of the part
	 *         that holds it, else those the repository finds in the content folder
	 */
	public Collection<?> findAll(String type) throws DunesServerException, RemoteException {
		DunesQueryResult result = partsQuery(type, new DunesQuery());
		return (result != null ? result
				: Bootstrap.getBean("repository", IVSOFactory.class).findForQuery(type, new DunesQuery())).getElements();
	}

	/**
	 * @return the objects of the part that holds that type that match the query, null when no
	 *         part holds it
	 */
	private DunesQueryResult partsQuery(String type, DunesQuery query) throws DunesServerException {
		try {
			for (QueryPart part : m_queryParts) {
				DunesQueryResult result = part.query(type, query);
				if (result != null) {
					return result;
				}
			}
			return null;
		} catch (DunesQueryFormatException e) {
			throw new DunesServerException(e);
		}
	}

	/**
	 * @return the objects the filter keeps
	 */
	static <T> List<T> filtered(Collection<T> objects, Predicate<? super T> filter) {
		List<T> result = new ArrayList<T>();
		for (T object : objects) {
			if (filter.test(object)) {
				result.add(object);
			}
		}
		return result;
	}

	/**
	 * @return the objects that match the query's condition (all without one), at most its
	 *         maximum count
	 */
	static <T> List<T> matching(Collection<T> objects, DunesQuery query) throws DunesQueryFormatException {
		List<T> result = new ArrayList<T>();
		for (T object : objects) {
			if (query.getMaxCount() >= 0 && result.size() >= query.getMaxCount()) {
				break;
			}
			if (query.getQueryElement() == null || query.getQueryElement().matches(object)) {
				result.add(object);
			}
		}
		return result;
	}

	// ---------------------------------------------------------------- workflow runs

	/**
	 * Runs the workflow on this server's engine, as the given user or, without one, as the current
	 * user.
	 */
	public WorkflowToken executeWorkflow(String workflowId, String traceId, String ancestorTokenId, String workflowTokenId,
			Collection attributes, IUserToken userToken) throws DunesServerException {
		IVcoUserToken current = currentUser();
		WorkflowExecutionSecurityContext context = new WorkflowExecutionSecurityContext(
				userToken != null ? userToken : current, current.getSessionId(), null);
		return Bootstrap.getBean(WorkflowEngine.class).executeNewWorkflow(workflowId, traceId, ancestorTokenId,
				workflowTokenId, attributes, context);
	}

	/**
	 * Runs the action of the module on this server as the current user, as the server's OGNL
	 * action call does (see {@link DunesActionCall_ognlServer}).
	 *
	 * @param limitAccessOfUser
	 *            whether the arguments convert only to objects the user may see
	 * @return the action's result, null for none
	 * @throws DunesServerException
	 *             when the module has no such action, or the action fails
	 */
	public StringRepresentation executeServerAction(String moduleName, String actionName, StringRepresentation[] args,
			int timeoutInSeconds, boolean limitAccessOfUser) throws DunesServerException {
		for (ScriptModule action : actions(moduleName)) {
			if (action.getName().equals(actionName)) {
				try {
					return ServerActionHelper.executeServerAction(Bootstrap.getBean("repository", IVSOFactory.class),
							currentUser(), action, action.getScriptModuleContent().getScript(), args, timeoutInSeconds,
							limitAccessOfUser, action.getActionFullName());
				} catch (DunesServerException e) {
					throw e;
				} catch (Exception e) {
					throw new DunesServerException(e.getMessage(), e);
				}
			}
		}
		throw new DunesServerException("No action '" + actionName + "' in the module '" + moduleName + "'");
	}

	/**
	 * Runs the action as {@link #executeServerAction} does.
	 *
	 * @param actionFullName
	 *            the module and the name of the action, as "module/name"
	 */
	public StringRepresentation executeServerActionPriviliged(String actionFullName, StringRepresentation[] args,
			int timeoutInSeconds, boolean limitAccessOfUser) throws DunesServerException {
		String[] name = ScriptModule.parseFullyQualifiedName(actionFullName);
		return executeServerAction(name[0], name[1], args, timeoutInSeconds, limitAccessOfUser);
	}

	/**
	 * A token without an id of its own ("pseudo:" ids) gets a new one.
	 */
	public WorkflowToken insertWorkflowToken(WorkflowToken token, WorkflowTokenContent content,
			WorkflowExecutionSecurityContext securityContext) {
		if (token.getId() == null || token.getId().startsWith("pseudo:")) {
			token.setId(UUID.randomUUID().toString(), true);
		}
		updateWorkflowTokenWithContent(token, content);
		return token;
	}

	public WorkflowToken getWorkflowTokenForId(String id) {
		return id == null ? null : m_tokens.get(id);
	}

	/**
	 * @return the state of the run, null when there is no such run
	 */
	public String getWorkflowTokenStateForId(String id) {
		WorkflowToken token = getWorkflowTokenForId(id);
		return token == null ? null : token.getGlobalState();
	}

	public WorkflowTokenContent getWorkflowTokenContent(WorkflowToken token) {
		return m_tokenContents.get(token.getId());
	}

	public void updateWorkflowTokenOnly(WorkflowToken token) {
		token.refreshUpdatedTime();
		m_tokens.put(token.getId(), token);
		m_runs.save(token, m_tokenContents.get(token.getId()), m_traceIds.get(token.getId()));
	}

	public void updateWorkflowTokenWithContent(WorkflowToken token, WorkflowTokenContent content) {
		content.setWorkflowTokenId(token.getId());
		m_tokenContents.put(token.getId(), content);
		updateWorkflowTokenOnly(token);
	}

	public String getLogTraceId(String tokenId) {
		return m_traceIds.get(tokenId);
	}

	public void updateLogTraceId(String tokenId, String traceId) {
		if (traceId == null) {
			m_traceIds.remove(tokenId);
		} else {
			m_traceIds.put(tokenId, traceId);
		}
		WorkflowToken token = m_tokens.get(tokenId);
		if (token != null) {
			m_runs.save(token, m_tokenContents.get(tokenId), traceId);
		}
	}

	/**
	 * @return the runs of the workflow
	 */
	public Collection<WorkflowToken> getWorkflowTokensForRootWorkflowId(String workflowId) {
		return runs(token -> workflowId.equals(token.getWorkflowId()));
	}

	private List<WorkflowToken> runs(Predicate<WorkflowToken> filter) {
		return filtered(m_tokens.values(), filter);
	}

	/**
	 * @return the runs the task started
	 */
	public Collection<WorkflowToken> getWorkflowTokensForTaskId(String taskId) {
		return runs(token -> taskId.equals(token.getTaskId()));
	}

	public long getChildsCountForWorkflow(Workflow workflow) {
		return getWorkflowTokensForRootWorkflowId(workflow.getId()).size();
	}

	/**
	 * @return the runs the run started (its nested workflows)
	 */
	public Collection<WorkflowToken> getWorkflowTokensForParentWorkflowTokenId(String parentTokenId) {
		List<WorkflowToken> runs = new ArrayList<WorkflowToken>();
		for (SubWorkflowToken subToken : getSubWorkflowTokensForParentWorkflowTokenId(parentTokenId)) {
			WorkflowToken run = getWorkflowTokenForId(subToken.getWorkflowTokenId());
			if (run != null) {
				runs.add(run);
			}
		}
		return runs;
	}

	public long getChildsCountForWorkflowToken(WorkflowToken token) {
		return getWorkflowTokensForParentWorkflowTokenId(token.getId()).size();
	}

	/**
	 * Deletes the run, with its kept file and its sub-run records (of the runs it started, and its
	 * own as a sub-run).
	 *
	 * @throws DunesServerException
	 *             when the run is not finished (cancel it first)
	 */
	public void deleteWorkflowToken(WorkflowToken token) throws DunesServerException {
		WorkflowToken stored = getWorkflowTokenForId(token.getId());
		if (stored == null) {
			return;
		}
		if (!stored.isFinishedState()) {
			throw new DunesServerException("The run '" + stored.getId() + "' is " + stored.getGlobalState()
					+ ": only a finished run can be deleted");
		}
		m_tokens.remove(stored.getId());
		m_tokenContents.remove(stored.getId());
		m_traceIds.remove(stored.getId());
		m_scriptLogInfos.remove(stored.getId());
		for (SubWorkflowToken subToken : filtered(m_subTokens.values(), subToken -> stored.getId().equals(
				subToken.getParentWorkflowTokenId()) || stored.getId().equals(subToken.getWorkflowTokenId()))) {
			m_subTokens.remove(subToken.getId());
			m_subTokenContents.remove(subToken.getId());
		}
		m_runs.delete(stored.getId());
	}

	/**
	 * Deletes the finished runs of the workflow; those not finished stay.
	 */
	public void deleteCompletedWorkflowTokensForRootWorkflowId(String workflowId) throws DunesServerException {
		for (WorkflowToken token : getWorkflowTokensForRootWorkflowId(workflowId)) {
			if (token.isFinishedState()) {
				deleteWorkflowToken(token);
			}
		}
	}

	/**
	 * The run goes on as the given user.
	 */
	public void changeWorkflowTokenCredential(String workflowTokenId, IUserToken userToken)
			throws DunesServerException, RemoteException {
		Bootstrap.getBean(WorkflowEngine.class).changeWorkflowTokenCredential(workflowTokenId, userToken);
	}

	/**
	 * Cancels the run and the runs it started, in the name of the given user or, without one, of the
	 * current user (the run's log says who canceled it).
	 *
	 * @param token
	 *            the run's {@link WorkflowToken} or its id
	 */
	public void cancelWorkflow(Object token, IUserToken userToken) throws DunesServerException {
		String tokenId = token instanceof WorkflowToken ? ((WorkflowToken) token).getId() : (String) token;
		Object user = userToken != null ? userToken.getPrincipal() : currentUser().getPrincipal();
		Bootstrap.getBean(WorkflowEngine.class).cancelWorkflow(tokenId, String.valueOf(user));
	}

	/**
	 * @return the runs not finished that no node of this server runs: those an earlier start left
	 *         running or waiting
	 */
	public Collection<WorkflowToken> getWorkflowTokensOrphaned() {
		return runs(token -> !token.isFinishedState() && !m_node.getInstanceId().equals(token.getRunningInstanceId()));
	}

	/**
	 * Hands the run to the node, if the node it names is still the given one.
	 *
	 * @return whether the run is now the new node's
	 */
	public synchronized boolean adoptWorkflowToken(String tokenId, String newInstanceId, String oldInstanceId) {
		WorkflowToken token = m_tokens.get(tokenId);
		if (token == null || !Objects.equals(token.getRunningInstanceId(), oldInstanceId)) {
			return false;
		}
		token.setRunningInstanceId(newInstanceId);
		updateWorkflowTokenOnly(token);
		return true;
	}

	/**
	 * @return the log marker the scripts of the run log with, null when none is set
	 */
	public String getWorkflowTokenScriptLogInfo(String tokenId) {
		return m_scriptLogInfos.get(tokenId);
	}

	public void updateWorkflowTokenScriptLogInfo(String tokenId, String scriptLogInfo) {
		if (scriptLogInfo == null) {
			m_scriptLogInfos.remove(tokenId);
		} else {
			m_scriptLogInfos.put(tokenId, scriptLogInfo);
		}
	}

	/**
	 * Records that a run started another one (its workflow token id) as a sub-run, with its
	 * content (the sub-run's attributes); the sub-run token gets an id of its own.
	 */
	public SubWorkflowToken insertSubWorkflowToken(SubWorkflowToken subToken, SubWorkflowTokenContent content) {
		subToken.setId(UUID.randomUUID().toString(), true);
		updateSubWorkflowTokenWithContent(subToken, content);
		return subToken;
	}

	/**
	 * @return the sub-run records of the run: the run that started it, if any (the debugger
	 *         follows it to the parent run)
	 */
	public Collection<SubWorkflowToken> getSubWorkflowTokensForWorkflowTokenId(String tokenId) {
		return filtered(m_subTokens.values(), subToken -> tokenId.equals(subToken.getWorkflowTokenId()));
	}

	public SubWorkflowToken getSubWorkflowTokenForId(String id) {
		return m_subTokens.get(id);
	}

	/**
	 * @return the sub-run records of the runs the run started (its links and sub-workflows)
	 */
	public Collection<SubWorkflowToken> getSubWorkflowTokensForParentWorkflowTokenId(String parentTokenId) {
		return filtered(m_subTokens.values(), subToken -> parentTokenId.equals(subToken.getParentWorkflowTokenId()));
	}

	public void updateSubWorkflowTokenOnly(SubWorkflowToken subToken) {
		m_subTokens.put(subToken.getId(), subToken);
	}

	public SubWorkflowTokenContent getSubWorkflowTokenContent(SubWorkflowToken subToken) {
		return m_subTokenContents.get(subToken.getId());
	}

	public void updateSubWorkflowTokenWithContent(SubWorkflowToken subToken, SubWorkflowTokenContent content) {
		content.setSubWorkflowTokenId(subToken.getId());
		m_subTokenContents.put(subToken.getId(), content);
		updateSubWorkflowTokenOnly(subToken);
	}

	// ---------------------------------------------------------------- actions (content folder)

	/**
	 * @return the module of the actions of that category (e.g. "com.example.math"), or null when
	 *         the content has none
	 */
	public ScriptModuleCategory getScriptModuleCategoryForName(String name) {
		if (actions(name).isEmpty()) {
			return null;
		}
		ScriptModuleCategory category = new ScriptModuleCategory(name);
		category.setName(name);
		return category;
	}

	public Collection<ScriptModule> getScriptModules(ScriptModuleCategory category) {
		return actions(category.getName());
	}

	public ScriptModuleContent getScriptModuleContent(ScriptModule action) {
		Object stored = m_content.getObjectWithId(action.getId());
		return stored instanceof ScriptModule ? ((ScriptModule) stored).getScriptModuleContent() : null;
	}

	private List<ScriptModule> actions(String categoryName) {
		List<ScriptModule> actions = new ArrayList<ScriptModule>();
		for (IPackageable element : m_content.getAllElements()) {
			if (element instanceof ScriptModule
					&& categoryName.equals(((ScriptModule) element).getScriptModuleCategory().getName())) {
				actions.add((ScriptModule) element);
			}
		}
		return actions;
	}

	// ----------------------------------------------------------------

	/**
	 * @throws DunesServerException
	 *             when the call runs for no user
	 */
	static IVcoUserToken currentUser() throws DunesServerException {
		ServerSecurityContext context = SecurityContextHolder.currentSecurityConext();
		if (context == null || context.getUserToken() == null) {
			throw new DunesServerException("No user is signed in");
		}
		return context.getUserToken();
	}
}
