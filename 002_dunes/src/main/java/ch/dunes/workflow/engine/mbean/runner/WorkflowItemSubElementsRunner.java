/*
 * Runs each sub element of a workflow item as its own nested workflow run, locally or on a remote
 * server, and waits for the runs to finish. execute resolves credentials and a client factory for
 * each sub element, then starts it through WorkflowItemSubElementExecutor. The executor creates
 * or, on resume, reuses a persisted SubWorkflowToken and starts a SubWorkflowHandlerImpl thread
 * that polls the child run and writes its final state and attribute stacks into that sub token.
 * The calling thread polls the sub tokens every five seconds, merges the outputs of completed ones
 * into the parent token, and takes the exception transition at the first failure it sees. Remote
 * client factories are shared per server and principal during one call and are disconnected when
 * execute exits.
 */
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.log.IgnoredException;
import ch.dunes.login.SamlXmlToken;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSORemoteClientFactoryClient;
import ch.dunes.model.debugger.DebugOptions;
import ch.dunes.model.workflow.ExceptionContext;
import ch.dunes.model.workflow.IWorkflowFactory;
import ch.dunes.model.workflow.SubWorkflowToken;
import ch.dunes.model.workflow.SubWorkflowTokenContent;
import ch.dunes.model.workflow.TransitionType;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItemSubElement;
import ch.dunes.model.workflow.WorkflowItemSubElements;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.ITerminate;
import ch.dunes.util.UserToken;
import ch.dunes.util.network.IPHelper;
import ch.dunes.util.security.AccessPointType;
import ch.dunes.vso.sdk.api.ISamlToken;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.workflow.engine.mbean.ExecutionContext;
import ch.dunes.workflow.engine.mbean.ScriptExecutionException;
import ch.dunes.workflow.engine.mbean.helper.DebuggerWorkflowHandler;
import ch.dunes.workflow.engine.mbean.helper.ExecutionWorkflowTokenAttribute;
import ch.dunes.workflow.engine.mbean.helper.ISubWorkflowHandler;
import ch.dunes.workflow.engine.mbean.helper.WorkflowCache;
import ch.dunes.workflow.engine.mbean.helper.WorkflowHandler;
import ch.dunes.workflow.engine.mbean.helper.WorkflowTokenStackHelper;

import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.security.session.SessionKeyFactory;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Item runner for WorkflowItemSubElements; its own ITerminate implementation at the end of the
 * class does nothing.
 */
public class WorkflowItemSubElementsRunner extends AbstractWorkflowItemRunner<WorkflowItemSubElements> implements ITerminate {

	private final Logger log = LoggerFactory.getLogger(this.getClass().getName());
	/**
	 * Thread.sleep takes milliseconds, so the parent polls its sub tokens every 5 seconds.
	 */
	private static final int SLEEP_TIME = 5000;
	/**
	 * Loads the session's user token when a sub element inherits the caller's credentials.
	 */
	private final VcoSecurityService securityService;
	/**
	 * Creates the principal key placed in SAML tokens that are sent to remote servers.
	 */
	private final SessionKeyFactory sessionKeyFactory;

	public WorkflowItemSubElementsRunner(final IVSOFactory workflowFactory, VcoSecurityService securityService, SessionKeyFactory sessionKeyFactory) {
		super(workflowFactory);
		this.securityService = securityService;
		this.sessionKeyFactory = sessionKeyFactory;
	}

	/**
	 * Starts every sub element first, then polls; when items is null or every sub element
	 * completes, the returned result carries no exception.
	 */
	@Override
	public ActivityResult execute(ActivityContext context, WorkflowToken token, WorkflowItemSubElements item,
		Collection<ExecutionWorkflowTokenAttribute> inputs, Collection<ExecutionWorkflowTokenAttribute> outputs) {
		WorkflowDisplayer.displayWorkflowItem(log, item);
		Collection<WorkflowItemSubElement> items = item.getWfItemSubElements();
		ActivityResult result = new ActivityResult();
		if (items != null) {
			// Pairs each sub element with its sub token and factory; completed entries are
			// removed, so an empty list ends the wait.
			ArrayList<SubElementHolder> subWorkflowTokensList = new ArrayList<SubElementHolder>();
			// Remote factories keyed by "serverUri#principal", reused by later sub elements in
			// this call and disconnected in the finally block.
			HashMap<String, IVSOFactoryClient> factories = new HashMap<String, IVSOFactoryClient>();
			try {
				WorkflowHandler workflowHandler = context.getHandler();
				// Passed to each executor so that, after a resume, it looks for an unfinished
				// persisted sub token instead of starting a new run.
				boolean resumed = workflowHandler.wasResumed();
				// Read once and used both to find dynamic credentials and as the arguments for the
				// nested workflows' inputs.
				Collection<WorkflowTokenAttribute> attributeStack = token.getCurrentAttributeStack();

				// For each sub element
				for (WorkflowItemSubElement currSubElt : items) {
					// Start its execution
					SubWorkflowToken currSubWfToken = null;
					// Credentials are resolved before the factory because the remote factory key
					// includes the principal and the connection is made with this token.
					IUserToken userToken = userTokenToAuthenticate(currSubElt, context
						.getPrincipalSessionId(), attributeStack);
					IVSOFactory executionClientFactory = getExecutionClientFactory(currSubElt, userToken, factories);	
					
					// The parent token id becomes the execution identifier, which later links the
					// sub token to its parent.
					SubElementExecutionContext executionContext = new SubElementExecutionContext(context.getPrincipalSessionId(), userToken,
						currSubElt.getLinkedWorkflowId(), context.getTraceId(), context.getAncestorTokenId(), token.getId(), context.getTenantId(), attributeStack);
					
					// Debug mode applies only when the handler is a DebuggerWorkflowHandler with
					// nested suspension enabled; the executor also ignores it for remote sub
					// elements.
					boolean isInDebug = false;
					if (workflowHandler instanceof DebuggerWorkflowHandler) {
						isInDebug = (((DebuggerWorkflowHandler) workflowHandler).isSuspendOnNestedWorkflowsEnabled());
					}
					WorkflowItemSubElementExecutor elementExecutor = new WorkflowItemSubElementExecutor(executionContext, executionClientFactory, resumed, isInDebug);
					// If starting any sub element throws, the generic catch ends execute with the
					// exception transition, and later sub elements are not started.
					currSubWfToken = elementExecutor.execute(currSubElt, item);
					subWorkflowTokensList.add(new SubElementHolder(currSubElt, currSubWfToken, executionClientFactory));

				}

				log.debug("Waiting on sub elements of '" + item.getName() + "' to finish...");
				// The wait also ends once the workflow handler reports completion, even if sub
				// elements are still listed.
				while (!subWorkflowTokensList.isEmpty() && !workflowHandler.isCompleted()) {
					// The sleep comes before the first check, so even a quick sub workflow is seen
					// no sooner than five seconds after start; an interrupt here goes to the
					// InterruptedException catch.
					Thread.sleep(SLEEP_TIME);
					// Replaces each holder's subToken with a fresh copy, which makes the states
					// written by the handler threads visible here.
					reloadSubWorkflowTokens(subWorkflowTokensList);
					log.debug("" + subWorkflowTokensList.size() + " sub elements of '" + item.getName() + "' to process.");

					Iterator<SubElementHolder> iter = subWorkflowTokensList.iterator();
					while (iter.hasNext()) {
						SubElementHolder subEltHolder = iter.next();
						String globalState = subEltHolder.subToken.getGlobalState();
						log.debug("--Sub element '" + subEltHolder.subElement.getDisplayName() + "' with state '" + globalState + "'.");
						// Merging and removal happen together, so each completed sub element is
						// merged once.
						if ("completed".equals(globalState)) {
							mergeOutputParameters(token, workflowHandler, subEltHolder);
							iter.remove();
						} else if ("failed".equals(globalState)) {
							WorkflowToken workflowToken = null;
							String exception = null;
							workflowToken = loadLinkedToken(subEltHolder);
							if (workflowToken != null) {
								exception = workflowToken.getException();
							}
							if (exception != null) {
								token.setException(exception, ExceptionContext.create(token, item));
								result.setException(new RuntimeException(exception), ExceptionContext.create(token, item));
								mergeOutputParameters(token, workflowHandler, subEltHolder);
								
							}
							result.setResultTransition(TransitionType.exception);
							return result;
						}
						else if ("canceled".equals(globalState)) {
							workflowHandler.markAsCanceled();
							break;
						}  
					}
				}
				return result;
			} catch (InterruptedException e) {
				if (!context.isShutdown()) {
					result.setResultTransition(TransitionType.exception);
					result.setException(e, ExceptionContext.create(token, item));
				}
			} catch (Exception e) {
				result.setResultTransition(TransitionType.exception);
				result.setException(e, ExceptionContext.create(token, item));
				return result;
			}finally {
				for(IVSOFactoryClient factoryClient : factories.values()) {
					try {
						factoryClient.disconnect();
					}catch(Exception e) {
						log.warn("Unable to disconect client factory:", e);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Looks the child token up through the factory that started the run, remote or local, and
	 * returns null on any error.
	 */
	private WorkflowToken loadLinkedToken(SubElementHolder subEltHolder) {
		WorkflowToken workflowToken = null;
		try {
			workflowToken = subEltHolder.executionClientFactory.getWorkflowTokenForId(subEltHolder.subToken.getWorkflowTokenId());
		} catch (Exception ex) {
			log.warn("Unable to find the workflow token linked to a sub token", ex);
		}
		return workflowToken;
	}

	/**
	 * Copies out bindings from the sub token's attribute stack, which the handler filled from the
	 * child token, into the parent token, then serializes the parent content to XML and persists
	 * it through the handler.
	 */
	private void mergeOutputParameters(WorkflowToken token, WorkflowHandler workflowHandler, SubElementHolder subEltHolder) {
		WorkflowCache nestedWorkflowCache = new WorkflowCache();
		WorkflowTokenStackHelper.populateOutBindings(subEltHolder.subElement, subEltHolder.subToken.getCurrentAttributeStack(),
			nestedWorkflowCache, token, workflowHandler);
		token.getWorkflowTokenContent().storeAsXml();
		workflowHandler.updateWorkflowToken(token);
	}

	/**
	 * Two remote sub elements with the same server and principal share one connection; a different
	 * principal gets a second one. Local sub elements use the engine factory, which is not put in
	 * the map and so is never disconnected here.
	 */
	private IVSOFactory getExecutionClientFactory(WorkflowItemSubElement currSubElt, IUserToken userToken, HashMap<String, IVSOFactoryClient> factories) throws RemoteException,
		LoginException, DunesServerException {
		if (currSubElt.isRemote()) {
			//Reuse the client factory already created for the targeted server and user
			String key = (currSubElt.getServerUri()+"#"+userToken.getPrincipal());
			IVSOFactoryClient factory = factories.get(key);
			if(null == factory) {
				factory = createRemoteFactoryClient(currSubElt, userToken);
				factories.put(key, factory);
			}
			return factory;
		}
		return getWorkflowExecutionFactory();
	}
 
	/**
	 * Notifications and caching are turned off before connecting; connection failures propagate up
	 * to execute's generic catch.
	 */
	protected VSORemoteClientFactoryClient createRemoteFactoryClient(WorkflowItemSubElement currSubElt, IUserToken userToken)
		throws RemoteException, LoginException, DunesServerException {
		VSORemoteClientFactoryClient factory = new VSORemoteClientFactoryClient();
		factory.setNotificationEnabled(false);
		factory.setCacheEnabled(false);
		factory.connect(IPHelper.getFactoryClientConnectionString(currSubElt.getServerUri()), userToken);
		return factory;
	}

	private IVSOFactory getWorkflowExecutionFactory() {
		return getWorkflowFactory();
	}

	/**
	 * Each token is unregistered before the lookup by id so the cached object is not returned; a
	 * failed reload is logged and the holder keeps its old token.
	 */
	private void reloadSubWorkflowTokens(ArrayList<SubElementHolder> subWorkflowTokensList) {
		if (subWorkflowTokensList != null) {
			for (SubElementHolder holder : subWorkflowTokensList) {
				try {
					
						getWorkflowExecutionFactory().unregisterObject(holder.subToken);
						holder.subToken = getWorkflowExecutionFactory().getSubWorkflowTokenForId(holder.subToken.getId());
	
						
				} catch (Exception ex) {
					log.warn("Cannot reload a sub workflow token", ex);
				}
			}
		}
	}

	/**
	 * Static credentials use the stored name and password; inherited ones use the session token,
	 * converted when the target is remote; any other mode looks up the linked credential parameter
	 * in the parent attribute stack and fails if none is found.
	 */
	private IUserToken userTokenToAuthenticate(WorkflowItemSubElement subEltItem, final String userSessionId, Collection<WorkflowTokenAttribute> attributeStack)
		throws DunesServerException {
		IUserToken retUserToken = null;
		if (subEltItem.isCredentialStatic()) {
			retUserToken = new UserToken(subEltItem.getRunningUserName(), subEltItem.getRunningPassword());
		} else if (subEltItem.isCredentialInherit()) {
			// take the token representation used for the ambient user (current principal)
			IVcoUserToken token = securityService.loadTokenForSession(userSessionId);
			retUserToken = token;
			
			if(subEltItem.isRemote()) {
				//replace with the ISamlToken used by the client factory
				retUserToken = toRemoteRepresentation(token);
			}
		} else {
			retUserToken = WorkflowTokenStackHelper.findCredentialForName(subEltItem.getLinkedCredentialParameterName(), attributeStack);
			
			if (retUserToken == null) {
				throw new DunesServerException("Dynamic credential is empty.");
			}
		}
		return retUserToken;
	}

	/**
	 * A null token gives null. A SAML token is rewrapped as a SamlXmlToken carrying its XML,
	 * tenant, expiry and a new internal principal key; any other token object is returned as is
	 * through the cast.
	 */
	private IUserToken toRemoteRepresentation(IVcoUserToken userToken) {
		if(null == userToken) {
			return null;
		}
		
		//create a new session key based on the actual saml
		Object token = userToken.getToken();
		if(token instanceof ISamlToken) {
			String samlXml = ((IUserToken)token).toXml();
			ISamlToken samlToken = (ISamlToken)token;
			String tenant = samlToken.getTenant();
			token = new SamlXmlToken(userToken.getPrincipal(), samlXml, tenant,
					sessionKeyFactory.createPrincipalKey(userToken, AccessPointType.internal), samlToken.getExpirationDate());
		}
		
		return (IUserToken) token;
	}

	/**
	 * Starts or resumes one sub element with the credentials, factory and debug flag chosen for it
	 * in execute.
	 */
	private class WorkflowItemSubElementExecutor {
		private final boolean resumed;
		private final SubElementExecutionContext executionContext;
		private final IVSOFactory clientFactory;
		private final boolean isInDebug;

		private WorkflowItemSubElementExecutor(SubElementExecutionContext executionContext, IVSOFactory clientFactory, boolean resumed, boolean isInDebug) {
			this.executionContext = executionContext;
			this.resumed = resumed;
			this.clientFactory = clientFactory;
			this.isInDebug = isInDebug;
		}

		/**
		 * Throws when the linked workflow id is missing or the workflow can't be loaded with the
		 * sub element's user; returns the persisted sub token while the handler thread keeps
		 * polling.
		 */
		SubWorkflowToken execute(WorkflowItemSubElement item, WorkflowItemSubElements parentItem) throws ScriptExecutionException, InterruptedException, DunesServerException,
			RemoteException {
			String linkedWfId = executionContext.getWorkflowId();
			if (linkedWfId != null) {
				IUserToken subUserToken = executionContext.getUserToken();
				Workflow linkedWorkflow = clientFactory.getWorkflowForId(linkedWfId);
				if (linkedWorkflow != null) {
					SubWorkflowToken subToken = null;
					WorkflowToken token = null;

					if (resumed) {
						Collection<SubWorkflowToken> subTokens = null;
						try {
							// Sub tokens are found by the parent token id in the local factory; a
							// lookup failure is logged and treated as none found, which leads to a
							// new run.
							subTokens = getWorkflowExecutionFactory().getSubWorkflowTokensForParentWorkflowTokenId(executionContext.getExecutionIdentifier());
						} catch (Exception ex) {
							log.warn("Unable to find sub tokens for a token", ex);
						}

						if (subTokens != null) {
							for (SubWorkflowToken currSubToken : subTokens) {
								// Matches on "parentName/itemName"; for example, sub element "A"
								// in item "Parallel" gives "Parallel/A", the same format set when
								// a sub token is created.
								if (currSubToken.getItemName().equals(parentItem.getName() + "/" + item.getName())) {
									// found matching sub element
									if (!currSubToken.isFinishedState()) {
										// only reuse unfinished sub tokens
										subToken = currSubToken;
										break;
									}
								}
							}
						}

						if (subToken != null) {
							try {
								token = clientFactory.getWorkflowTokenForId(subToken.getWorkflowTokenId());
							} catch (Exception ex) {
								log.warn("Unable to find the workflow token linked to a sub token", ex);
							}

							// A resumed sub token whose workflow token can't be loaded is an error
							// rather than a reason to start a new run.
							if (token == null) {
								throw new DunesServerException("Can't find the workflow token linked to a sub token");
							}
						}
					}

					// A new run is started when not resuming, or when no unfinished matching sub
					// token was found.
					if (subToken == null) {
						Collection<WorkflowTokenAttribute> parameters = populateParameters(linkedWorkflow, executionContext.getArguments(), item);
						// The log marker is read for the parent execution id and stored on the new
						// child token after it starts.
						String logMarker = clientFactory.getWorkflowTokenScriptLogInfo(executionContext.getExecutionIdentifier());

						// Only local sub elements can be debugged; remote ones always go through
						// executeWorkflow.
						if (isInDebug && !item.isRemote()) {
							token = clientFactory.debugWorkflow(linkedWorkflow, parameters, subUserToken, DebugOptions.DEFAULT);
						} else {
							final String ancestorTokenId = getAncestorTokenId();
							final String traceId = executionContext.getTraceId();
							token = clientFactory.executeWorkflow(linkedWorkflow.getId(), traceId, ancestorTokenId, null, parameters, subUserToken);
						}

						clientFactory.updateWorkflowTokenScriptLogInfo(token.getId(), logMarker);
						// The sub token content keeps the input parameters, and
						// insertSubWorkflowToken returns the stored token, which replaces the
						// local object.
						SubWorkflowTokenContent subTokenContent = new SubWorkflowTokenContent("_none_");
						subTokenContent.pushAttributesInStack(parameters);

						subToken = new SubWorkflowToken("_none_");
						subToken.setGlobalState("running");
						subToken.setServerUri("");
						subToken.setItemName(parentItem.getName() + "/" + item.getName());
						subToken.setWorkflowId(linkedWfId);
						subToken.setWorkflowTokenId(token.getId());
						// Store the real id/identifier of the parent token
						subToken.setParentWorkflowTokenId(executionContext.getExecutionIdentifier());
						// The principal is cast to String, so the user token must carry a String
						// principal.
						subToken.setRunningUserName((String)subUserToken.getPrincipal());
						subToken.setRunningPassword(token.getRunningPassword());
						subToken = getWorkflowExecutionFactory().insertSubWorkflowToken(subToken, subTokenContent);
					}

					// One handler thread per sub element polls the child token and writes its
					// final state to the sub token read by the parent loop.
					SubWorkflowHandlerImpl handler = new SubWorkflowHandlerImpl(token, subToken, item, clientFactory, getWorkflowExecutionFactory());
					handler.start();
					return subToken;
				} else {
					throw new DunesServerException("Can't find/access linked workflow with user '" + subUserToken.getPrincipal() + "'");
				}
			} else {
				throw new DunesServerException("Linked workflow no set");
			}
		}
 
		/**
		 * Example: an empty ancestor in the context falls back to the parent token's ancestor, and
		 * if that is also empty, to the parent token id itself.
		 */
		private String getAncestorTokenId() throws RemoteException, DunesServerException {
			//The ancestor identifier may not be set when a workflow is executed within
			//another workflow. This fallback fetches it manually.
			String ancestorTokenId = executionContext.getAncestorIdentifier();
			String executionIdentifier = executionContext.getExecutionIdentifier();
			if(StringUtils.isEmpty(ancestorTokenId) ) {
				ancestorTokenId = getWorkflowExecutionFactory().getWorkflowTokenForId(executionIdentifier).getAncestorTokenId();
			}
			if(StringUtils.isEmpty(ancestorTokenId)) {
				//use the current execution id at worst
				ancestorTokenId = executionIdentifier;
			}
			return ancestorTokenId;
		}

		/**
		 * Builds input attributes from the linked workflow's parameters, then fills them from the
		 * parent stack according to the sub element's input bindings.
		 */
		private Collection<WorkflowTokenAttribute> populateParameters(Workflow wf, Collection<WorkflowTokenAttribute> inputs, WorkflowItemSubElement subEltItem) {
			wf.getWorkflowContent();
			Collection<WorkflowTokenAttribute> tokenAttributes = WorkflowTokenStackHelper.createInParameters(wf.getParameters(), null);
			WorkflowTokenStackHelper.populateNestedWorkflowInputs(subEltItem, tokenAttributes, inputs);
			
			return tokenAttributes;
		}
	}

	/**
	 * Execution context that also keeps the full IUserToken; the principal is cast to String for
	 * the base class.
	 */
	private static class SubElementExecutionContext extends ExecutionContext {

		private final IUserToken userToken;

		SubElementExecutionContext(String sessionId, IUserToken userToken, String workflowId,
			String traceId, String ancestorIdentifier, String identifier, String tenantId, Collection<? extends WorkflowTokenAttribute> arguments) {
			super(sessionId, (String)userToken.getPrincipal(), workflowId, traceId, ancestorIdentifier, identifier, tenantId, arguments);
			this.userToken = userToken;
		}

		public IUserToken getUserToken() {
			return userToken;
		}
	}

	/**
	 * subToken is not final because each poll replaces it with a reloaded copy.
	 */
	private class SubElementHolder implements Serializable {
		private static final long serialVersionUID = 1L;
		private final WorkflowItemSubElement subElement;
		private SubWorkflowToken subToken;
		private final IWorkflowFactory executionClientFactory;

		private SubElementHolder(WorkflowItemSubElement aSubElement, SubWorkflowToken aSubToken, IWorkflowFactory executionClientFactory) {
			this.subElement = aSubElement;
			this.subToken = aSubToken;
			this.executionClientFactory = executionClientFactory;
		}
	}

	/**
	 * Background poller for one child run; it stops on a final state, on error, or when
	 * interrupted by terminate.
	 */
	private static class SubWorkflowHandlerImpl implements ISubWorkflowHandler {

		private static final int SLEEP_TIME = 5000;
		private final Logger log = LoggerFactory.getLogger(this.getClass().getName());
		private Thread executionThread = null;
		/**
		 * Set by start and cleared when a final state is handled or execute exits; terminate
		 * interrupts only while it is true.
		 */
		private boolean isRunning = false;
		private WorkflowToken workflowToken;
		private SubWorkflowToken subWorkflowToken;
		private WorkflowItemSubElement subElement;
		private final IVSOFactory clientFactory;
		private final IWorkflowFactory workflowFactory;

		public SubWorkflowHandlerImpl(WorkflowToken aToken, SubWorkflowToken aSubToken, WorkflowItemSubElement anItem, IVSOFactory clientFactory,
			IWorkflowFactory workflowFactory)
			throws DunesServerException {
			if (anItem != null) {
				this.subElement = anItem;
				if (aToken != null) {
					this.workflowToken = aToken;
					if (aSubToken != null) {
						this.subWorkflowToken = aSubToken;

						this.clientFactory = clientFactory;
						this.workflowFactory = workflowFactory;

					} else {
						throw new DunesServerException("No SubWorkflowToken");
					}
				} else {
					throw new DunesServerException("No WorkflowToken");
				}
			} else {
				throw new DunesServerException("No WorkflowItemSubElement");
			}
		}

		public void start() {
			this.isRunning = true;
			// The thread is named after the sub token id and runs one step below normal priority.
			this.executionThread = new Thread(this, subWorkflowToken.getId());
			this.executionThread.setPriority(Thread.NORM_PRIORITY - 1);
			this.executionThread.start();
		}

		@Override
		public void terminate() {
			if (isRunning && executionThread != null) {
				executionThread.interrupt();
			}
		}

		/**
		 * Exceptions from execute are logged, not rethrown, so the thread simply ends.
		 */
		@Override
		public void run() {
			log.debug("SubWorkflow[remote] '" + subElement.getName() + "' is running...");
			try {
				this.execute();
			} catch (Exception ex) {
				log.warn("Error while executing SubWorkflow[remote] '" + subWorkflowToken.getId() + "'", ex);
			}
			log.debug("SubWorkflow[remote] '" + subElement.getName() + "' is finished.");
		}

		/**
		 * Checks the child token at once, then every five seconds; completed and failed copy the
		 * stacks and persist them, canceled persists only the state.
		 */
		public void execute() throws DunesServerException {
			try {
				log.debug("Waiting on the SubHandler[remote] '{}' to finish...", subElement.getName());
				while (isRunning) {
					workflowToken = reloadWorkflowToken();
					String globalState = workflowToken.getGlobalState();
					log.debug("--SubHandler[remote] '" + subElement.getName() + "' is in state '" + globalState + "'.");
					if ("completed".equals(globalState)) {
						subWorkflowToken.setGlobalState("completed");
						log.debug("SubWorkflow[remote] '" + subElement.getName() + "' completed, populating out bindings...");
						populateOutput();
					} else if ("failed".equals(globalState)) {
						subWorkflowToken.setGlobalState("failed");
						log.debug("SubWorkflow[remote] '" + subElement.getName() + "' failed, populating out bindings...");
						populateOutput();
					} else	if ("canceled".equals(globalState)) {						
						subWorkflowToken.setGlobalState("canceled");						
						updateSubWorkflowToken(null);
						isRunning = false;
					} else {
						log.debug("SubWorkflow[remote] '{}' is still running, waiting...", subElement.getName());
						Thread.sleep(SLEEP_TIME);
					}
				}
			} catch (InterruptedException ex) {
				IgnoredException.ignore(ex);
			} catch (Exception ex) {
				log.warn("Error while executing SubWorkflowHandler[remote]", ex);
				throw new DunesServerException("Error while executing SubWorkflowHandler[remote]");
			} finally {
				isRunning = false;
			}
		}

		/**
		 * Copies the child's XML attribute stacks into the sub token content, which
		 * mergeOutputParameters later reads, and clears isRunning to end the loop.
		 */
		private void populateOutput() {
			SubWorkflowTokenContent subWorkflowTokenContent = subWorkflowToken.getSubWorkflowTokenContent();
			subWorkflowTokenContent.setXmlAttributeStacks(workflowToken.getWorkflowTokenContent().getXmlAttributeStacks());
			updateSubWorkflowToken(subWorkflowTokenContent);
			isRunning = false;
		}

		private WorkflowToken reloadWorkflowToken() {
			// Any failure is logged and gives null.
			try {
				// The registered copy is dropped first so the lookup returns the current remote
				// state; it is looked up once, as the run's own handler may unregister it meanwhile.
				IModelObject registered = clientFactory.getRegisteredObjectWithId(subWorkflowToken.getWorkflowTokenId());
				if (registered != null) {
					clientFactory.unregisterObject(registered);
				}
				return clientFactory.getWorkflowTokenForId(subWorkflowToken.getWorkflowTokenId());
			} catch (Exception ex) {
				log.warn("Cannot reload workflow token", ex);
				return null;
			}
		}

		/**
		 * A null content updates the sub token fields only, as in the canceled case; otherwise the
		 * token and its content are stored together.
		 */
		private void updateSubWorkflowToken(SubWorkflowTokenContent subWorkflowTokenContent) {
			try {
				if (null == subWorkflowTokenContent) {
					workflowFactory.updateSubWorkflowTokenOnly(subWorkflowToken);
				} else {
					workflowFactory.updateSubWorkflowTokenWithContent(subWorkflowToken, subWorkflowTokenContent);
				}
			} catch (Exception ex) {
				log.warn("Unable to update a sub workflow token / content", ex);
			}
		}
	}

	/**
	 * Does nothing; polling threads are stopped only through their own terminate.
	 */
	@Override
	public void terminate() throws Exception {
	}
}
