/*
 * Starts, cancels, answers and resumes workflow tokens for the engine. Public entry points first
 * check that the engine is running. They persist token state through the server factory client,
 * then hand an execution context either to a message publisher or directly to a handler executor.
 * A new run builds and inserts a token carrying its first attribute frame, then requests
 * execution; execution registers a handler in the shared holder and runs it inline or queues it.
 * Resume messages go to a pool of five threads, where a nested runnable applies timeout or
 * user-answer outcomes to the stored token, clears the signal and resubmits the handler. Spring
 * lifecycle callbacks and node state events start, stop and restart the engine, and one lock
 * guards the running flag.
 */
package ch.dunes.workflow.engine.mbean;

import ch.dunes.ejb.client.VSOServerFactoryClient;
import ch.dunes.log.IgnoredException;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.client.VSOClientFactoryClient;
import ch.dunes.model.debugger.DebugOptions;
import ch.dunes.model.workflow.ExceptionContext;
import ch.dunes.model.workflow.IdStack;
import ch.dunes.model.workflow.SubWorkflowToken;
import ch.dunes.model.workflow.SubWorkflowTokenContent;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.model.workflow.WorkflowTokenContent;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.IRetryManager;
import ch.dunes.util.Localizator;
import ch.dunes.util.NotAuthorizedException;
import ch.dunes.util.StringUtil;
import ch.dunes.util.StubbornRetrier;
import ch.dunes.util.UserToken;
import ch.dunes.util.security.PasswordTokenUtils;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.workflow.engine.mbean.exception.WorkflowEngineInvalidStateException;
import ch.dunes.workflow.engine.mbean.helper.ErrorWorkflowInput;
import ch.dunes.workflow.engine.mbean.helper.WorkflowCache;
import ch.dunes.workflow.engine.mbean.helper.WorkflowHandler;
import ch.dunes.workflow.engine.mbean.helper.WorkflowHandlerCleaner;
import ch.dunes.workflow.engine.mbean.helper.WorkflowLogger;
import ch.dunes.workflow.engine.mbean.helper.WorkflowTokenStackHelper;
import ch.dunes.workflow.engine.mbean.helper.WorkflowsHolder;
import ch.dunes.workflow.engine.mbean.logging.WorkflowEngineLogAction;
import ch.dunes.workflow.engine.mbean.logging.WorkflowLogHandler;
import ch.dunes.workflow.engine.mbean.logging.WorkflowLogMessage;
import ch.dunes.workflow.engine.mbean.notification.WorkflowNotificationHandler;
import ch.dunes.workflow.engine.mbean.notification.WorkflowTokenExecutionMessage;
import ch.dunes.workflow.engine.mbean.runner.WorkflowDisplayer;
import ch.dunes.workflow.signal.mbean.IWorkflowSignalScheduler;

import com.vmware.o11n.messaging.workflow.WorkflowExecutionRequestMessagePublisher;
import com.vmware.o11n.messaging.workflow.WorkflowSignalMessagePublisher;
import com.vmware.o11n.messaging.workflow.jms.WorkflowExecutionMessage;
import com.vmware.o11n.messaging.workflow.jms.WorkflowResumeMessage;
import com.vmware.o11n.messaging.workflow.jms.WorkflowSignalMessage;
import com.vmware.o11n.model.server.NodeState;
import com.vmware.o11n.model.support.WorkflowExecutionSecurityContext;
import com.vmware.o11n.security.ServerSecurityContext;
import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.security.support.SecurityContextHolder;
import com.vmware.o11n.security.util.TokenHelper;
import com.vmware.o11n.service.cluster.INodeService;
import com.vmware.o11n.service.event.NodeStateChangedEvent;
import com.vmware.o11n.service.workflow.runtime.IExecutionContext;
import com.vmware.o11n.service.workflow.runtime.IWorkflowEngine;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;

/**
 * The engine passes itself as the retry manager to its own StubbornRetrier calls, and
 * shouldInterrupt below reports true once the engine has stopped.
 */
public class WorkflowEngine 
	implements IWorkflowEngine, InitializingBean,DisposableBean,IRetryManager, ApplicationListener<NodeStateChangedEvent> {
	/**
	 * Logs go to the shared "Execution" category rather than a per-class logger, so engine output
	 * sits with other execution logging.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("Execution");
	
	/**
	 * Attribute name checked when a token title is chosen: a string-typed parameter with this name
	 * and a nonblank value overrides the workflow name as title.
	 */
	private static final String TOKEN_NAME = "__tokenName";	
	private static final int DEFAULT_MAX_RETRIES = 5;
	/**
	 * System property read once in the constructor; a value that does not parse keeps the default
	 * of 5. It bounds how many times the resume path reloads a user interaction while waiting for
	 * its answer, 500 ms apart, so the default waits about 2.5 seconds.
	 */
	private static final String PROP_MAX_RETRIES = "com.vmware.vco.engine.execute.maxretries";
	/**
	 * Resource bundle loaded through WorkflowHandler's class loader; only the
	 * user-interaction-answered log text is taken from it here.
	 */
	private static final Localizator LOCALIZATOR = new Localizator(WorkflowHandler.class.getClassLoader(), 
			"ch/dunes/workflow/engine/mbean/helper/WorkflowHandler");
	
	private final VcoSecurityService vcoSecurity;
	private WorkflowLogHandler      logHandler;
	private WorkflowNotificationHandler notificationHandler;
	private final WorkflowsHolder           workflowsHolder;
	private IWorkflowSignalScheduler signalScheduler;
	/**
	 * A new instance is created in afterPropertiesSet and again in resetEngine, so a value
	 * injected through the setter is replaced at startup.
	 */
	private WorkflowHandlerExecutor wfHandlerExecutor;
	/**
	 * Runs WorkflowHandlerStarter tasks; stopEngine shuts it down and resetEngine replaces it with
	 * a new pool, since a shut-down executor cannot accept tasks again.
	 */
	private ExecutorService workflowResumeExecutor;
	private final VSOServerFactoryClient    factory;
	/**
	 * When this is null, requestTokenExecution starts the workflow locally through startWorkflow
	 * instead of publishing an execution request.
	 */
	private	WorkflowExecutionRequestMessagePublisher  workflowExecutionRequestMessagePublisher;
	private	WorkflowSignalMessagePublisher workflowSignalMessagePublisher;
	private String clientId;
	private int maxRetries = DEFAULT_MAX_RETRIES;  // used in polling loops

	@Autowired
	private INodeService nodeService;

	@Autowired
	private AsyncActionExecutor asyncActionExecutor;

	/**
	 * Must be set before afterPropertiesSet runs, because that method hands it the workflows
	 * holder without a null check.
	 */
	private WorkflowHandlerCleaner wfHandlerCleaner;

	/**
	 * Read from a system property in the constructor and passed to every handler the holder
	 * creates, for new runs and resumes alike.
	 */
	private boolean systemResumeFromFailedEnabled = false;

	// Initializing with a false state on first. Enable it only if engine is running properly.
	private final Object isRunningLock = new Object();
	/**
	 * Volatile so the unlocked check in verifyEngineState sees the latest value; every write
	 * happens under isRunningLock, together with the executor changes it protects.
	 */
	private volatile boolean isRunning = false;

	/**
	 * Creates the resume pool at once, but the engine stays not running until afterPropertiesSet
	 * sets the flag, so public calls made before then are rejected.
	 */
	public WorkflowEngine( 
			final WorkflowsHolder            workflowTokensHolder,
			final VcoSecurityService vcoSecurity,
			final VSOServerFactoryClient     factory
			)
	{
		workflowsHolder = workflowTokensHolder;
		this.vcoSecurity = vcoSecurity;
		this.factory     = factory;

		initializeResumeExecutor();

		String maxRetriesStr = System.getProperty(PROP_MAX_RETRIES);
		try {
			if (null != maxRetriesStr) {
				maxRetries = Integer.parseInt(maxRetriesStr);
			}
		} catch (NumberFormatException e) {
			// On a parse failure maxRetries keeps DEFAULT_MAX_RETRIES; the exception is reported
			// through IgnoredException and not rethrown.
			IgnoredException.ignore(String.format("Could not parse property '%s'. Value: ", PROP_MAX_RETRIES), e);
		}

		// Boolean.parseBoolean yields false for a missing property and for any value other than
		// "true" in any letter case.
		systemResumeFromFailedEnabled = Boolean.parseBoolean(System.getProperty("com.vmware.vco.engine.execute.resume-from-failed"));
	}

	private void initializeResumeExecutor() {
		workflowResumeExecutor = Executors.newFixedThreadPool( 5 );
	}

	/**
	 * Plain start: no trace id, ancestor, preset token id, task, title or debug options, and
	 * execution is requested on another thread or node rather than inline.
	 */
	public WorkflowToken executeNewWorkflow( 
			String                          workflowId,
			Collection<WorkflowTokenAttribute> parameters,
			WorkflowExecutionSecurityContext context
	) throws DunesServerException
	{
		verifyEngineState();
		return executeNewWorkflow( workflowId, parameters, context, null, null, null, false,null,null,null);
	}

	/**
	 * Every public operation calls this first, so a stopped engine answers with
	 * DunesServerException instead of touching the factory or holder.
	 */
	private void verifyEngineState() throws DunesServerException {
		if (!isRunning) {
			throw new DunesServerException("Engine is not running.");
		}
	}


	/**
	 * Same as the plain start, except that the task id is recorded on the new token before it is
	 * inserted.
	 */
	public WorkflowToken executeNewWorkflowFromTask( 
			String                          workflowId,
			Collection<WorkflowTokenAttribute> parameters,
			WorkflowExecutionSecurityContext context,
			String                          taskId
	) throws DunesServerException
	{	
		verifyEngineState();
		return executeNewWorkflow( workflowId, parameters, context, null, null, null, false,taskId,null,null);
	}
	
	/**
	 * Delegates to the six-argument version with null trace and ancestor ids, so the duplicate
	 * token id check still applies.
	 */
	public WorkflowToken executeNewWorkflow( 
			String                          workflowId,
			String                          workflowTokenId,
			Collection<WorkflowTokenAttribute> parameters,
			WorkflowExecutionSecurityContext context
	) throws DunesServerException
	{
		verifyEngineState();
		return executeNewWorkflow(workflowId, null, null, workflowTokenId, parameters, context);		
	}	
		
	/**
	 * When the caller supplies a token id, any existing token with that id, whatever its state,
	 * counts as a duplicate and stops the start. A remote failure during the check also stops it,
	 * wrapped in DunesServerException.
	 */
	public WorkflowToken executeNewWorkflow( 
			String                          workflowId,
			String                          traceId,
			String                          ancestorTokenId,
			String                          workflowTokenId, 
			Collection<WorkflowTokenAttribute> parameters,
			WorkflowExecutionSecurityContext context
	) throws DunesServerException
	{
		verifyEngineState();
		if ( !StringUtil.isBlank(workflowTokenId))	
		{
			try 
			{
				final WorkflowToken token = getFactory().getWorkflowTokenForId(workflowTokenId);
				if(null != token)
				{
					throw new DunesServerException("Duplicate execution exception. Workflow instance with id:"+workflowId+", is in progress!");
				}
			} 
			catch (RemoteException e) 
			{
				throw new DunesServerException("Server error...", e);
			}
		}
		
		return executeNewWorkflow( workflowId, parameters, context, traceId, ancestorTokenId, workflowTokenId, false,null,null,null);
	}

	/**
	 * Debug options travel inside the execution message to the handler; otherwise it behaves like
	 * the plain start.
	 */
	public WorkflowToken debugNewWorkflow(
			String workflowId,
			Collection<WorkflowTokenAttribute> parameters,
			WorkflowExecutionSecurityContext context,
			DebugOptions                    options
	) throws DunesServerException
	{
		verifyEngineState();
		return executeNewWorkflow( workflowId, parameters, context, null, null, null, false,null,null,options );
	}
	
	
	/**
	 * Cancellation always starts from the top of a token tree. If the id belongs to a sub workflow
	 * token, the parent of the first entry is canceled through the WorkflowToken overload, which
	 * calls back here with the parent id, so the lookup climbs until it reaches an id with no sub
	 * workflow entry. From there cancelWorkflowFromMainToSubs cancels downward. If the sub-token
	 * lookup fails, the token is canceled as a top-level one.
	 */
	public void cancelWorkflow( String tokenId, String userName )
	throws DunesServerException
	{	
		verifyEngineState();
		if ( tokenId != null )
		{
			LOGGER.info("Canceling workflow token '" + tokenId + "'");
			Collection<SubWorkflowToken> subTokens = null;
			try 
			{
				subTokens = getFactory().getSubWorkflowTokensForWorkflowTokenId(tokenId);
			}
			catch(Exception ex) 
			{
				subTokens = null;
				LOGGER.warn("Unable to get sub workflow tokens for a workflow token id", ex);
			}
			if((subTokens != null) && (! subTokens.isEmpty())) 
			{
				// Only the first entry is used to find the parent; any others are not consulted.
				SubWorkflowToken subToken = subTokens.iterator().next();
				try 
				{
					WorkflowToken parentWfToken = getFactory().getWorkflowTokenForId(subToken.getParentWorkflowTokenId());
					// A parent lookup that returns null reaches the overload's null branch, which
					// only logs a warning.
					cancelWorkflow(parentWfToken, userName);
				}
				catch(Exception ex) 
				{
					LOGGER.warn("Unable to cancel a workflow token, cannot find the parent workflow token", ex);
				}
			} else {
				try 
				{
					// A token that is not found arrives as null, and cancelWorkflowFromMainToSubs
					// ignores it.
					WorkflowToken token = getFactory().getWorkflowTokenForId(tokenId);
					cancelWorkflowFromMainToSubs(token, userName);
				} catch (RemoteException e) 
				{
				    LOGGER.warn("Unable to load workflow token with id ["+tokenId+"] :",e);
				}

			}
		}
		else
		{
			LOGGER.warn("Trying to cancel an unknown workflow token");
		}
	}

	public void cancelWorkflow( WorkflowToken token, String userName )
	throws DunesServerException
	{
		verifyEngineState();
		if ( token != null )
		{
			cancelWorkflow(token.getId(), userName);
		}
		else
		{
			LOGGER.warn("Trying to cancel a workflow an unknown token");
		}
	}

	/**
	 * Stores the answer attributes on the input, marks it answered, persists it, logs the answer,
	 * and then posts an input-answered signal. The resume runnable reacts to that signal by
	 * polling for the answered state, so persisting must come before publishing. A null input id
	 * does nothing; each failing step throws DunesServerException and leaves the steps already
	 * done in place.
	 */
	public void answerWorkflowInput(
			String wfInputId, 
			Collection<WorkflowTokenAttribute> attributes, 
			String                          wfInputUserName, 
			String tenant 
	) throws DunesServerException
	{
		verifyEngineState();
		
		if ( wfInputId != null )
		{
			WorkflowInput wfInput = null;

			try 
			{
				wfInput = getFactory().getWorkflowInputForId(wfInputId);
			} 
			catch (Exception ex) 
			{
				LOGGER.error("Can't find workflow input (Unable to load WorkflowInput entity)", ex);
				throw new DunesServerException("Can't answer workflow input (see server LOGGER for more details)");
			}

			if ( wfInput == null )
			{
				LOGGER.warn("Can't find workflow input with id: " + wfInputId);
				throw new DunesServerException("Can't find workflow input!");
			}

			wfInput.setAttributes(attributes);
			// 1: answered
			wfInput.setState(1);
			try 
			{
				getFactory().updateWorkflowInputWithContent(wfInput, wfInput.getWorkflowInputContent());
			} 
			catch (Exception ex) 
			{
				LOGGER.error("Can't update workflow input & content", ex);
				throw new DunesServerException("Can't answer workflow input & content (see server LOGGER for more details)");
			}

			// Falls back to the display name of the user in the current security context; the name
			// stays null when there is no context, user token or user.
			if ( wfInputUserName == null )
				wfInputUserName = getUserDisplayNameFromSecurityContext();
			
			logUserInteractionAnswered(wfInputUserName, tenant, wfInput);
            try
            {
                this.workflowSignalMessagePublisher.postMessage(WorkflowSignalMessage.inputAnsweredMessage(wfInput.getWorkflowTokenId(), wfInputId));
            }
            catch (Exception ex) 
            {
                LOGGER.warn("Unable to answer a workflow input, can't publish message", ex);
                throw new DunesServerException("Unable to answer a workflow input, can't publish message");
            }
		}
	}




	/**
	 * Lookup failures and delete failures are both reported to the caller as the same "Can't
	 * delete" DunesServerException; the loaded input is passed to delete without a null check.
	 */
	public void deleteWorkflowInput( String wfInputId )
	throws DunesServerException
	{
		verifyEngineState();
		
		if ( wfInputId != null )
		{
			WorkflowInput wfInput = null;

			try 
			{
				wfInput = getFactory().getWorkflowInputForId(wfInputId);
			} catch (Exception ex) 
			{
				LOGGER.error("Can't find workflow input (Unable to load WorkflowInput entity)", ex);
				throw new DunesServerException("Can't delete workflow input (see server LOGGER for more details)");
			}

			try 
			{
				getFactory().deleteWorkflowInput(wfInput);
			} catch (Exception ex) 
			{
				LOGGER.error("Can't delete workflow input", ex);
				throw new DunesServerException("Can't delete workflow input (see server LOGGER for more details)");
			}

		}
	}

	/**
	 * Removes the input attached to a token, if there is one; a token without an input is not an
	 * error, and a null token id does nothing.
	 */
	public void deleteWorkflowInputFor( String tokenId ) throws DunesServerException
	{
		verifyEngineState();
		
		if ( tokenId != null )
		{
			WorkflowInput wfInput = null;
			
			try 
			{
				wfInput = getFactory().getWorkflowInputForWorkflowTokenId(tokenId);
			} 
			catch (Exception ex) 
			{
				LOGGER.error("Can't find workflow input (Unable to load WorkflowInput entity)", ex);
				throw new DunesServerException("Can't delete workflow input (see server LOGGER for more details)");
			}
			
			try 
			{
				if(null != wfInput)
				{
					getFactory().deleteWorkflowInput(wfInput);
				}
			} 
			catch (Exception ex) 
			{
				LOGGER.error("Can't delete workflow input", ex);
				throw new DunesServerException("Can't delete workflow input (see server LOGGER for more details)");
			}
		}
	}

	/**
	 * Swallows every failure, including the not-running check, and only logs it, so the failure
	 * and cleanup paths can call it from finally blocks. The true flag is passed through to the
	 * holder's removal.
	 */
	public void removeWorkflowHandler( String tokenId )
	{
		try 
		{
			verifyEngineState();
			if ( tokenId != null && workflowsHolder != null )
			{
				workflowsHolder.removeWorkflowHandler(tokenId, true);
			}
		}
		catch(Exception ex) 
		{
			LOGGER.warn("Unable to remove a workflow handler (Ex : " + ex + ")");
		}
	}

	/**
	 * Same swallowing behaviour as removeWorkflowHandler, applied to the holder's sub workflow
	 * entries.
	 */
	public void removeSubWorkflowHandler( String subTokenId )
	{
		try 
		{
			verifyEngineState();
			if ( subTokenId != null && workflowsHolder != null )
			{
				workflowsHolder.removeSubWorkflowHolder(subTokenId);
			}
		}
		catch(Exception ex) 
		{
			LOGGER.warn("Unable to remove a sub workflow handler (Ex : " + ex + ")");
		}
	}		

	/**
	 * Validates the new user token first, so NotAuthorizedException is raised before any state
	 * changes. It then stores the principal and the prepared session id as the token's running
	 * credentials and invalidates the session taken from the old credentials. Finally it pushes
	 * the new credentials into the live handler, if one is registered.
	 */
	public void changeWorkflowTokenCredential(String wfTokenId, IUserToken userToken) 
			throws DunesServerException, RemoteException {
		verifyEngineState();
		IVcoUserToken token = validExecutionUserToken(userToken);
		final WorkflowToken workflowToken = getFactory().getWorkflowTokenForId(wfTokenId);
		// The old session id is extracted before the setters below overwrite the running password;
		// it stays null when the token does not exist.
		String previousSessioId = workflowToken != null ? PasswordTokenUtils.extractSessionId(workflowToken.getRunningPassword()) : null;
		String userName = token.getPrincipal().toString();
		String password = PasswordTokenUtils.prepare(token.getSessionId());
		if ( workflowToken != null )
		{
			workflowToken.setRunningUserName(userName);
			workflowToken.setRunningPassword(password);
			getFactory().updateWorkflowTokenOnly(workflowToken);
		}
		
		LOGGER.info("Invalidating previous user session as the runnging credentials are changed.");
		// Invalidates whatever session the old credentials held, even when the token lookup
		// returned null and the id is null.
		vcoSecurity.invalidateUserSession(previousSessioId, null);
		
			
		WorkflowHandler handler = workflowsHolder.getWorkflowHandler(wfTokenId);
		if ( handler != null )
		{
			handler.changeUserToken(token.getSessionId(), userName, password);
		}
	}	
	
	
	/**
	 * Persists token and content through StubbornRetrier with this engine as retry manager. A
	 * final failure is only logged, and the item name stack is displayed whether or not the update
	 * succeeded.
	 */
	public void updateWorkflowToken( final WorkflowToken workflowToken, final WorkflowTokenContent wfTokenContent )
	{
		try 
		{
			verifyEngineState();
			StubbornRetrier.retryAtAllCosts(12, 3000, this, new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					getFactory().updateWorkflowTokenWithContent(workflowToken, wfTokenContent);
					return null;
				}});
		} 
		catch(Exception ex) 
		{
			LOGGER.warn("Unable to update a workflow token / content", ex);
		}
		
		WorkflowDisplayer.displayItemNameStack(LOGGER, workflowToken);
	}

	/**
	 * Single attempt without retry; the item stack is displayed only after a successful update,
	 * and errors are logged, not thrown.
	 */
	public void updateWorkflowTokenState( WorkflowToken workflowToken )
	{
		try 
		{
			verifyEngineState();
			getFactory().updateWorkflowTokenOnly(workflowToken);
			WorkflowDisplayer.displayItemNameStack(LOGGER, workflowToken);
		} 
		catch(Exception ex) 
		{
			LOGGER.warn("Unable to update a workflow token", ex);
		}
	}	

	public void updateSubWorkflowToken( SubWorkflowToken subToken )
	{
		try 
		{
			verifyEngineState();
			getFactory().updateSubWorkflowTokenOnly(subToken);
		} 
		catch(Exception ex) 
		{
			LOGGER.warn("Unable to update a sub workflow token", ex);
		}
	}

	public void updateSubWorkflowTokenContent( SubWorkflowToken subToken, SubWorkflowTokenContent subTokenContent )
	{
		try 
		{
			verifyEngineState();
			getFactory().updateSubWorkflowTokenWithContent(subToken, subTokenContent);
		} 
		catch(Exception ex) 
		{
			LOGGER.warn("Unable to update a sub workflow token / content", ex);
		}
	}	

	/**
	 * newState must not be null, since equals is called on it. Global and current item state are
	 * both set only when they differ from the stored global state. Example: stored "waiting",
	 * newState "running" updates both fields; "running" again writes nothing. Persistence goes
	 * through the overload that swallows errors.
	 */
	public void updateWorkflowTokenState(String wfTokenId, String newState) 
			throws DunesServerException {
		verifyEngineState();
		WorkflowToken token = null;
		try 
		{		
			token = getFactory().getWorkflowTokenForId(wfTokenId);
		} catch (RemoteException ex) 
		{
			LOGGER.warn("Unable to get WorkflowToken for id '" + wfTokenId + "'", ex);
			throw new DunesServerException("Can't find WorkflowToken for id '" + wfTokenId + "'");
		}

		if ( token == null )
		{
			throw new DunesServerException("Can't find WorkflowToken for id '" + wfTokenId + "'");
		}

		if ( !newState.equals(token.getGlobalState()) )
		{
			token.setGlobalState(newState);
			token.setCurrentItemState(newState);
			updateWorkflowTokenState(token);
		}
	}

	/**
	 * Reads the current handler executor without the lock; after a reset this reports the new
	 * executor's counts.
	 */
	public int getExecutorsActiveCount() 
	{
		return wfHandlerExecutor.getExecutorThreadCount();
	}	

	public int getExecutorsQueueSize() 
	{
		return wfHandlerExecutor.getExecutorQueueSize();
	}

	/**
	 * Runs only when a log handler is configured. The message is keyed by the token's URI, falling
	 * back to the raw token id if encoding fails, and by the first id of the execution stack. Any
	 * failure becomes DunesServerException after the answer has already been persisted.
	 */
	private void logUserInteractionAnswered(String wfInputUserName,
			String tenant, WorkflowInput wfInput) throws DunesServerException {
		if ( logHandler != null )
		{
			try 
			{
				WorkflowToken wfToken = getFactory().getWorkflowTokenForId(wfInput.getWorkflowTokenId());
				String tokenURI;
				try {
					tokenURI = URIGenerator.toUri(wfToken).toString();
				} catch (UnsupportedEncodingException e) {
					tokenURI = wfInput.getWorkflowTokenId();
				}
				WorkflowLogMessage message = new WorkflowLogMessage(tokenURI, 
						null, new IdStack(wfToken.getWfExecutionStack()).getFirstStackId(), wfInputUserName, tenant);
				message.setLongDescription(LOCALIZATOR.getResourceString("USER_INTERACTION_ANSWERED", new Object[] {wfInput.getName()}));
				logHandler.postLogMessage(WorkflowEngineLogAction.UserInteractionAnswered, wfToken.getId(), message);
			} 
			catch (Exception ex) 
			{
				LOGGER.error("Can't find workflow token", ex);
				throw new DunesServerException("Can't answer workflow input (see server LOGGER for more details)");
			}
		}
	}

	/**
	 * Core start path. It checks the workflow id and run-as user, loads the workflow and builds
	 * the token in memory with running states, this node's id and a title. It then inserts the
	 * token with its content, records the trace id and requests execution. Inserting must come
	 * first because execution refers to the token by the id the insert returns.
	 */
	private WorkflowToken executeNewWorkflow(final String workflowId,
			Collection<WorkflowTokenAttribute> parameters,
			final WorkflowExecutionSecurityContext context, 
			final String traceId,
			final String ancestorTokenId,
			final String workflowTokenId,
			final boolean inSameThread, 
			final String taskId,
			final String title,
			final DebugOptions options) throws DunesServerException {
		WorkflowToken retToken = null;
		if ( !StringUtil.isBlank(workflowId) )
		{
			// The context itself must be non-null; only its run-as user is checked, and a missing
			// user fails the start.
			if(context.getRunAsUser() != null) 
			{
				// The run-as user is authenticated before any workflow or token is loaded or
				// written.
				IVcoUserToken userTokenToUse = validExecutionUserToken(context.getRunAsUser());

				Workflow dbWorkflow = null;
				try 
				{
					dbWorkflow = getFactory().getWorkflowForId(workflowId);
				} 
				catch (Exception ex) 
				{
					LOGGER.error("Can't execute workflow (Unable to load Workflow entity)", ex);
					throw new DunesServerException("Can't execute workflow (see server LOGGER for more details)");
				}

				LOGGER.info("Executing workflow '" + dbWorkflow.getName() + "'");			    
				// A blank id gets a placeholder token id; the token returned by
				// insertWorkflowToken replaces this object, and its id is the one used from then
				// on.
				if ( StringUtil.isBlank(workflowTokenId) )
					retToken = new WorkflowToken( "pseudo:token" );
				else
					retToken = new WorkflowToken(workflowTokenId);

				WorkflowTokenContent tokenContent = new WorkflowTokenContent( "pseudo:token-content" );
				Collection<WorkflowTokenAttribute> tokenAttributes = null;
				try 
				{
					// Attributes come from the workflow definition combined with the caller's
					// parameters and are pushed as the first frame of the content's attribute
					// stack.
					tokenAttributes = WorkflowTokenStackHelper.createWorkflowTokenAttributes(dbWorkflow, parameters);
					tokenContent.pushAttributesInStack(tokenAttributes);
				} 
				catch (Exception ex) 
				{
					LOGGER.error("Can't execute workflow (Unable to create token attributes)", ex);
					throw new DunesServerException("Can't execute workflow (see server LOGGER for more details)");
				}

				// The execution stack starts with just the root workflow id; both item stacks hold
				// the undefined marker until the handler reaches its first item.
				retToken.setWfExecutionStack( workflowId );
				if(taskId!=null) retToken.setTaskId(taskId);
				retToken.setStartDate( new Date() );
				retToken.setItemNameStack("__item-undefined__");
				retToken.setItemStackForDisplay("__item-undefined__");
				retToken.setCurrentItemState("running");
				retToken.setCurrentItemDisplayName("");
				retToken.setGlobalState("running");
				final String userName = String.valueOf(userTokenToUse.getPrincipal());
				retToken.setRunningUserName(userName);
				// Stores the session id in prepared form; PasswordTokenUtils.extractSessionId
				// reads it back in the cancel and credential-change paths.
				retToken.setRunningPassword(PasswordTokenUtils.prepare(userTokenToUse.getSessionId()));
				// Binds the token to the current node; abandonWorkflowToken later overwrites this
				// binding when the local queue is full.
				retToken.setRunningInstanceId(getCurrentNodeInstanceId());
				
				retToken.setAncestorTokenId(ancestorTokenId);
				
				// Title precedence: explicit title, then the first string attribute named
				// TOKEN_NAME with a nonblank value, then the workflow name. Example: workflow
				// "Backup" with that attribute set to "nightly" gets the title "nightly"; if the
				// value is "  ", it stays "Backup". The public overloads here all pass a null
				// title.
				if (null != title) {
					retToken.setTitle(title);
				}
				else 
				{
					retToken.setTitle(dbWorkflow.getName());
					if ( tokenAttributes != null && tokenAttributes.size() > 0 ) 
					{
						for (WorkflowTokenAttribute att : tokenAttributes)
						{
							if ( att.getName().equals(TOKEN_NAME) 
									&& att.getType().equalsIgnoreCase("string")
									&& att.getValue() != null
									&& !att.getValue().trim().equals(""))
							{
								LOGGER.debug("Setting workflow token title to '"+att.getValue()+"'");
								retToken.setTitle(att.getValue());
								break;
							}
						}
					}
				} 

				
				try 
				{
					// The returned persisted token replaces the in-memory one, and its id is the
					// one written with the trace id and put into the execution context.
					retToken = getFactory().insertWorkflowToken(retToken, tokenContent, context);
					getFactory().updateLogTraceId(retToken.getId(), traceId);
				} 
				catch (Exception ex) 
				{
					LOGGER.error("Can't execute workflow (Unable to create WorkflowToken entity)", ex);
					throw new DunesServerException("Can't execute workflow (see server LOGGER for more details)");
				}

				// The context receives fresh copies of the parameters, so the attribute objects
				// held by the caller are not the ones carried in the execution message.
				IExecutionContext executionContext = new ExecutionContext(userTokenToUse.getSessionId(), userName, workflowId, 
						traceId, ancestorTokenId, retToken.getId(), userTokenToUse.getTenant(), copyParameters(parameters));				
				requestTokenExecution(executionContext, inSameThread,options);
				return retToken;
			}
			else
			{
				LOGGER.error("Unable to execute a workflow, userToken is null");
				throw new DunesServerException("Unable to execute a workflow, userToken is null");
			}
		}
		else
		{
			LOGGER.error("Unable to execute a workflow, workflow is null");
			throw new DunesServerException("Unable to execute a workflow, workflow is null");
		}
	}

	/**
	 * Builds a new attribute for each parameter, copying name, type, value and scope; a null
	 * collection gives an empty list.
	 */
	private Collection<? extends WorkflowTokenAttribute> copyParameters(
			Collection<WorkflowTokenAttribute> parameters) {
		List<WorkflowTokenAttribute> attributes = new ArrayList<WorkflowTokenAttribute>();
		if (null != parameters) {
			for (final WorkflowTokenAttribute parameter : parameters) {
				final WorkflowTokenAttribute attr = new WorkflowTokenAttribute(parameter.getName(),parameter.getType());
				attr.setValue(parameter.getValue());
				attr.setScope(parameter.getScope());
				attributes.add(attr);
			}
		}
		return attributes;
	}

	/**
	 * With no publisher, the request runs locally through startWorkflow, which logs errors instead
	 * of throwing them. With a publisher, it posts an execution message. A failure before or
	 * during posting marks the already inserted token as failed under the context's session and
	 * throws.
	 */
	private void requestTokenExecution(final IExecutionContext executionContext,
			final boolean inSameThread,
			final DebugOptions debugOptions) throws DunesServerException {
			try 
				{ 
					WorkflowExecutionMessage executionMessage = new WorkflowExecutionMessage(executionContext, inSameThread, debugOptions);
					if (null == this.workflowExecutionRequestMessagePublisher)
					{
						startWorkflow(executionMessage);
					}
					else
					{
						this.workflowExecutionRequestMessagePublisher.requestWorkflowTokenExecution(executionMessage);
					}
				}
			catch (Exception ex) 
			{
				LOGGER.warn("Unable to execute a workflow, can't publish message", ex);
				setWorkflowTokenAsFailed(executionContext.getExecutionIdentifier(), "Can't publish JMS execution message",executionContext.getPrincipalSessionId());
				throw new DunesServerException("Unable to execute a workflow, can't publish message");
			}
	}

	/**
	 * Converts the supplied user token into one authenticated for workflow execution; a refusal
	 * surfaces as NotAuthorizedException.
	 */
	private IVcoUserToken validExecutionUserToken(IUserToken userToken) throws NotAuthorizedException {
		return this.vcoSecurity.createWorkflowTokenAuthentication(userToken);
	}

	/**
	 * Registers a handler in the holder with the resume flag, debug options and the
	 * resume-from-failed setting. It then runs the handler in the caller's thread or submits it to
	 * the handler executor. A null handler marks the token failed and throws; a null context
	 * throws without touching any token.
	 */
	private void executeWorkflow(
			final IExecutionContext executionContext, 
			final boolean inSameThread, 
			final DebugOptions debugOptions, 
			boolean isResume)
	throws DunesServerException {
		if ( executionContext != null ) 
			{
				final WorkflowHandler wfHandler = workflowsHolder.addWorkflowHandler(executionContext,
						isResume,
						debugOptions,
						systemResumeFromFailedEnabled);
				if ( wfHandler != null )
				{
					if (inSameThread) 
					{
						wfHandler.execute();
					} else {
						executeWorkflowHandler(wfHandler);
					}
				}
				else
				{
					LOGGER.error("Unable to execute a workflow, cannot create the handler");
					setWorkflowTokenAsFailed(executionContext.getExecutionIdentifier(), "Unable to execute the workflow, internal error",executionContext.getPrincipalSessionId());
					throw new DunesServerException("Unable to execute a workflow, cannot create the handler");
				}
			}
			else
			{
				LOGGER.error("Cannot execute the workflow (userToken and/or token are null)");
				throw new DunesServerException("Cannot execute the workflow (userToken and/or token are null)");
			}
	}

	/**
	 * Fresh execution, so the holder creates the handler with the resume flag false.
	 */
	private void executeWorkflow(final IExecutionContext executionContext, final boolean inSameThread, final DebugOptions debugOptions) throws DunesServerException {
		executeWorkflow(executionContext, inSameThread, debugOptions, false);
	}

	private String getCurrentNodeInstanceId() {
		return factory.getCurrentNodeInstanceId();
	}

	/**
	 * Marks the token failed with an end date, persists it, sends a notification and writes a
	 * workflow log entry attributed to "Internal". The finally block removes the handler even when
	 * the token is missing or loading fails, so a failed token never keeps a registered handler.
	 */
	private void setWorkflowTokenAsFailed( String tokenId, String errorText, String sessionId ) 
	{
		WorkflowToken token = null;

		try 
		{
			token = getFactory().getWorkflowTokenForId(tokenId);

			if(null != token) 
			{
				token.setGlobalState("failed");
				token.setCurrentItemState("failed");
				token.setEndDate(new Date());
				getFactory().updateWorkflowTokenOnly(token);
			    // Uses the token's running user; if the given session is blank, fireNotification
			    // derives one from the token's stored credentials.
			    fireNotification(token, token.getRunningUserName(),sessionId);

				WorkflowLogger wfLogger = new WorkflowLogger(token, "Internal");
				wfLogger.logWorkflowAction("Workflow has failed",errorText);

			}
		} 
		catch (Exception ex) 
		{
			LOGGER.warn("Can't update workflow token", ex);
		} finally 
		{
			removeWorkflowHandler(tokenId);
		}
	}

	/**
	 * Returns null when there is no current security context, no user token or no user.
	 */
	private String getUserDisplayNameFromSecurityContext() 
	{
		ServerSecurityContext currentSecurityContext = SecurityContextHolder.currentSecurityConext();
		if(currentSecurityContext != null) 
		{
			IVcoUserToken userToken = currentSecurityContext.getUserToken();
			if((userToken != null) && (userToken.getVcoUser() != null)) 
			{
				return userToken.getVcoUser().getDisplayName();
			}
		}
		return null;
	}

	/**
	 * Rebuilds the user token from the stored running credentials and returns its session id, or
	 * null when no token can be built.
	 */
	private String executionSessionFor(final WorkflowToken token) {
		final IVcoUserToken vcoUserToken = userTokenFrom(token);
		if ( null != vcoUserToken)
		{
			return vcoUserToken.getSessionId();
		}
		return null;
	}
	
	private IVcoUserToken userTokenFrom(final WorkflowToken token) {
		return TokenHelper.userTokenFrom(token.getRunningUserName(), token.getRunningPassword(), vcoSecurity);
	}

	/**
	 * Cancels depth-first. Unfinished children go first: remote ones through a remote client,
	 * local ones by recursing into their workflow token. The token itself is canceled last. A
	 * failure on one child is logged and skipped, so siblings and the parent are still canceled; a
	 * failed child lookup counts as no children.
	 */
	private void cancelWorkflowFromMainToSubs(WorkflowToken token, String userName)
			throws DunesServerException {
		if (token != null) 
		{
			Collection<SubWorkflowToken> subTokens = null;
			try 
			{
				subTokens = getFactory().getSubWorkflowTokensForParentWorkflowTokenId(token.getId());
			} 
			catch (Exception ex) 
			{
				subTokens = null;
				LOGGER.warn("Unable to get sub workflow tokens for a parent workflow token id", ex);
			}

			if (subTokens != null) 
			{
				for (SubWorkflowToken subToken : subTokens) 
				{
					if (!subToken.isFinishedState()) 
					{
						try 
						{
							if (subToken.isRemote())
							{
								cancelRemoteWorkflow(subToken, userName);
							} else 
							{
								WorkflowToken currWfToken = getFactory().getWorkflowTokenForId(subToken.getWorkflowTokenId());
								cancelWorkflowFromMainToSubs(currWfToken, userName);
							} 
						} 
						catch (Exception ex) 
						{
							LOGGER.warn("Unable to cancel a workflow token linked to a sub workflow token", ex);
						}
					}
				}
			}

			cancelWorkflowToken(token, userName);
		}
	}

	/**
	 * Finished tokens are left alone, and a waiting token first has its scheduled signals removed.
	 * A running handler is asked to cancel itself. Without one, the token is marked canceled and
	 * cleaned up, persisted with retries and dropped from the holder. Its execution session is
	 * then invalidated, and a notification and log entry are produced.
	 */
	private void cancelWorkflowToken(WorkflowToken token, String userName) throws DunesServerException {
		if ( token != null )
		{
			if ( !token.isFinishedState() )
			{
				LOGGER.debug("----Canceling workflow token '" + token.getDisplayTitle() + "'...");
				if ( token.isWaiting() )
				{
					try 
					{
						signalScheduler.removeAnySignal(token.getId());
					} catch (Exception ex) 
					{
						LOGGER.warn("Can't remove timer from the signal scheduler", ex);
					}
				}

				WorkflowHandler wfHandler = workflowsHolder.getWorkflowHandler(token);
				if ( wfHandler != null && wfHandler.isRunning() )
				{
					wfHandler.cancel(userName);
				}
				else
				{
					LOGGER.debug("Cannot find the handler, only the workflow token status will be updated");
					LOGGER.debug("Execution of workflow '" + token.getWfExecutionStack() +"' has been canceled.");
					token.setGlobalState("canceled");
					token.setCurrentItemState("canceled");
					token.setEndDate(new Date());
					
					// Session id captured from the stored password ahead of cleanup and
					// persistence, for the invalidation below.
					final String executionSessionFor = PasswordTokenUtils.extractSessionId(token.getRunningPassword());
					WorkflowTokenStackHelper.cleanupWorkflowToken(token, getFactory());
					
					try 
					{
						StubbornRetrier.retryAtAllCosts(12, 3000, this, new Callable<Void>(){
							@Override
							public Void call() throws Exception {
								getFactory().updateWorkflowTokenWithContent(token, token.getWorkflowTokenContent());
								return null;
							}});
					} catch (Exception ex) 
					{
						LOGGER.warn("Can't cancel workflow (Unable to update WorkflowToken)", ex);
					}
					workflowsHolder.removeWorkflowHandler(token.getId(), true);
					if(null != executionSessionFor)
					{
						vcoSecurity.invalidateUserSession(executionSessionFor, null);
					}			
					// Defaults to "Internal" for the notification and the log entry when no
					// canceling user was given.
					userName = (userName != null ? userName : "Internal" );
					String sessionId = null;
					// A failure to get the factory session id is ignored; fireNotification then
					// falls back to the session derived from the token.
					try {sessionId = this.getFactory().getSessionID(); } catch (RemoteException e) {}
					fireNotification(token, userName,sessionId);
					WorkflowLogger wfLogger = new WorkflowLogger(token, userName);
					wfLogger.logWorkflowAction("Workflow is canceled",null);
				}

				LOGGER.debug("----Canceling workflow token '" + token.getDisplayTitle() + "' done.");
			}
			else
			{
				LOGGER.debug("Workflow token is already in 'finished' state, no need to cancel it");		
			}
		}
		else
		{
			LOGGER.error("Cannot cancel the workflow (token is null)");
		}
	}

	/**
	 * Opens a client to the sub token's server with notifications and caching off. It
	 * authenticates with the session id when the stored password carries one, otherwise with user
	 * name and raw credentials, then cancels the remote token. Errors are only logged, and the
	 * finally block disconnects whenever a connection was made.
	 */
	private void cancelRemoteWorkflow(SubWorkflowToken subToken, String userName) {
		VSOClientFactoryRemote client = null;
		try 
		{
			LOGGER.debug("Canceling remote workflow");
			client = new VSOClientFactoryRemote();
			client.setNotificationEnabled(false);
			client.setCacheEnabled(false);
			final String credentials = subToken.getRunningPassword();
			String sessionId = PasswordTokenUtils.extractSessionId(credentials);
			if ( null == sessionId )
			{
				IUserToken userToken = new UserToken(subToken.getRunningUserName(), credentials);
				client.connect(subToken.getServerUri(), userToken);
			}
			else
			{
				client.connect(subToken.getServerUri(), sessionId);
			}	
			client.cancelWorkflow(subToken.getWorkflowTokenId(), client.getToken());
		} 
		catch (Exception ex) 
		{
			LOGGER.warn("Remote workflow ["+ subToken.getWorkflowId() +"]," + 
					"can't be canceled", ex);
		} finally 
		{
			if ( null != client && client.isConnected() )
			{
				try 
				{
					client.disconnect();
				} catch (Exception e) {
					LOGGER
							.warn("Can't close remote connection, while canceling workflow ["
									+ subToken.getWorkflowId() + "]", e);
				}
			}
		}
	}	

	/**
	 * Submission happens under isRunningLock, so stopEngine cannot shut the executor down between
	 * the running check and the submit. A stopped engine rethrows
	 * WorkflowEngineInvalidStateException. A full queue hands the token to another node, and any
	 * other throwable marks the token failed.
	 */
	private void executeWorkflowHandler( WorkflowHandler wfHandler )
	throws DunesServerException
	{
		try
		{
			synchronized (this.isRunningLock) 
			{
				if (!isRunning)
				{
					LOGGER.error("Workflow engine already stopped.");
					throw new WorkflowEngineInvalidStateException("Unable to execute a workflow, Workflow engine has stopped.");
				}
				LOGGER.info("Invoking workflow handler." + wfHandler.getWorkflowTokenId());
				this.wfHandlerExecutor.executeWorkflowHandler(wfHandler);
			}
		}  catch( WorkflowEngineInvalidStateException engineStoppedEx) {
			LOGGER.error("Unable to execute a workflow, workflow engine has stopped.", engineStoppedEx);
			throw engineStoppedEx;
		} catch ( RejectedExecutionException rejectedEx ) { 
			handleRejectedExecution(wfHandler, rejectedEx);
		} catch( Throwable ex ) 
		{
			LOGGER.error("Unable to execute a workflow, cannot start the handler", ex);
			if ( wfHandler.getWorkflowTokenId() != null )
			{
				setWorkflowTokenAsFailed(wfHandler.getWorkflowTokenId(), "Unable to execute the workflow, internal error",wfHandler.getExecutionSessionId());
			}
		}
	}

	/**
	 * A rejection is not an error for the token; it stays running and is released from this node.
	 */
	private void handleRejectedExecution(WorkflowHandler wfHandler,
			RejectedExecutionException rejectedEx) {
		LOGGER.info("Unable to execute a workflow on the current node, executor queue is full! Moving execution on other node...");
		abandonWorkflowToken(wfHandler.getWorkflowTokenId());
	}

	/**
	 * Keeps the global state running but replaces the running instance id so the token is no
	 * longer bound to this node; failures are logged only.
	 */
	private void abandonWorkflowToken(String workflowTokenId) 
	{
		try 
		{
			WorkflowToken token = getFactory().getWorkflowTokenForId(workflowTokenId);
			if ( token != null )
			{
				token.setGlobalState("running");
				// no running instance, so that another node picks the execution up
				token.setRunningInstanceId("_virtual_");
				getFactory().updateWorkflowTokenOnly(token);
			}
		} 
		catch (Exception ex) 
		{
			LOGGER.warn("Can't update workflow token", ex);
		}
	}

	/**
	 * Does nothing but log at debug level when no notification handler is configured. A blank
	 * session id is replaced by the one derived from the token's stored credentials before the
	 * message is posted.
	 */
	private void fireNotification(WorkflowToken token, String username, String sessionId) 
	{
		if(null != notificationHandler)
		{
			String executionSession = sessionId;
			if(!StringUtil.hasText(executionSession)) 
			{
				executionSession = executionSessionFor(token);
			}
			WorkflowTokenExecutionMessage workflowTokenExecutionMessage = new WorkflowTokenExecutionMessage(username, executionSession, clientId, token, "edit");
			notificationHandler.postNotification(workflowTokenExecutionMessage);
		}
		else
		{
			LOGGER.debug("No NotificationHandler configured!!!");
		}
	}
	
	/**
	 * Public override of the session-id connect that only delegates to the parent;
	 * cancelRemoteWorkflow calls it when the stored credentials carry a session id.
	 */
	private static class VSOClientFactoryRemote extends VSOClientFactoryClient
	{
		public void connect(String URI, String remoteSessionId) throws RemoteException, LoginException, DunesServerException
		{
			super.connect(URI , remoteSessionId);
		}		
	}

	/**
	 * Local execution path used when no publisher exists. Every exception is logged and not
	 * rethrown, so requestTokenExecution's failure branch never sees errors raised here.
	 */
	private void startWorkflow(WorkflowExecutionMessage executionMessage) {
		try 
		{
			executeWorkflow( executionMessage.getExecutionContext(), executionMessage.isInSameThread(),executionMessage.getDebugOptions());
		} 
		catch (DunesServerException e) 
		{
			LOGGER.warn("Error while treating workflows topic message", e);
		}
		catch(Exception e) 
		{
			LOGGER.error("Error handling workflow execution",e);
		}
	}

	/**
	 * Queues a starter on the resume pool and returns at once; if the pool rejects the task, for
	 * example after shutdown, the error is only logged.
	 */
	public void resumeWaitingWorkflow(WorkflowResumeMessage resumeMessage) {
		if ( LOGGER.isDebugEnabled() )
		{
			LOGGER.debug("-- Receiving JMS type : " + resumeMessage.getMessageType() + " - Now it's time to resume/fail waiting on signal token ("+ resumeMessage.getWfTokenId()  + ")");
		}
		try 
		{
			this.workflowResumeExecutor.execute(new WorkflowHandlerStarter(resumeMessage.getWfTokenId(), resumeMessage.getMessageType(), resumeMessage.getSignalType()));
		} 
		catch (Exception ex) 
		{
			LOGGER.warn("Error while treating wakeup signal message", ex);
		}
	}

	/**
	 * Resume entry for an existing context: the handler is created in resume mode and submitted to
	 * the executor, never run inline, with no debug options.
	 */
	@Override
	public void resumeWorkflow(IExecutionContext executionContext)
			throws DunesServerException {
		executeWorkflow(executionContext,false,null,true);
	}	
	
	
	/**
	 * One resume attempt for one token, built from the message type and signal type; it runs on
	 * the resume pool and uses the engine's factory, holder and scheduler.
	 */
	private class WorkflowHandlerStarter implements Runnable 
	{
		private final String wfTokenId;
		private final int    type;
		private final int    signalType;

		protected WorkflowHandlerStarter(
				final String wfTokenId, 
				final int    type,
				final int    signalType) 
		{
			this.wfTokenId = wfTokenId;
			this.type      = type;
			this.signalType = signalType;
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// Set only when clearSignal succeeds on the normal path; the finally block retries
			// clearing after early returns, exceptions or a failed first attempt.
			boolean waked = false;
			try {
				WorkflowHandler wfHandler = workflowsHolder.getWorkflowHandler(wfTokenId);
				if(wfHandler != null) 
				{
					// Polls every 500 ms, with no limit, until a previous handler for this token
					// stops running, so two handlers never run the same token at once.
					while(wfHandler.isRunning()) 
					{
						LOGGER.debug("WorkflowHandler (" + wfTokenId + ") is still running," +
						" waiting for it to finish before waking up");
						Thread.sleep(500);
					}
				}

				final WorkflowToken token = getFactory().getWorkflowTokenForId(wfTokenId);
				if ( token != null )
				{							
					WorkflowInput   workflowInput = null;
					// 312: user interaction signal
					if ( signalType == 312 )
					{
						workflowInput = getFactory().getWorkflowInputForWorkflowTokenId(token.getId());
						// Only the node that adopts the input goes on; a null input passes this
						// check and fails later on the answer path.
						if ( workflowInput != null && !adoptInput(workflowInput.getId()) )
						{
							LOGGER.debug("Workflow input: '{}' has been adopted by other vCO instance. Skipping...", workflowInput.getId());
							return;
						}
					}
					IVcoUserToken vcoUserToken = userTokenFrom(token);
					String executionSessionId = null;
					if (vcoUserToken != null) {
						executionSessionId = vcoUserToken.getSessionId();
					}
					// Without a usable session the token cannot run as its user, so it is marked
					// failed and the resume ends.
					if (executionSessionId == null) {
						final String msg = "Unable to resume a workflow waiting on signal. No authorized session available for user '"+token.getRunningUserName()+"'";
						LOGGER.error(msg);
						setWorkflowTokenAsFailed(token.getId(), msg, executionSessionId);
						return;
					}
					
					if ( token.isWaiting() )
					{							

						// The stored trace id is reloaded so the resumed run continues the same
						// trace as its start.
						final String traceId = factory.getLogTraceId(token.getId());						
						// Context rebuilt from the stored token: the workflow currently on top of
						// its execution stack and its current attribute stack.
						final IExecutionContext executionContext = new ExecutionContext(executionSessionId, 
								token.getRunningUserName(), token.getCurrentWfExecution(), traceId, 
								token.getAncestorTokenId(), wfTokenId, vcoUserToken.getTenant(), token.getCurrentAttributeStack());						
						// Creates a new handler in resume mode, replacing the one waited on above.
						wfHandler = workflowsHolder.addWorkflowHandler(executionContext, true,null,systemResumeFromFailedEnabled);
						if ( wfHandler != null )
						{
							LOGGER.debug("Waking up workflow '" + token.getDisplayTitle() + "' (" + token.getId() + ")");


							// 123: timeout on signal
							if ( type == 123 )
							{	
								// For a timeout, the token gets a timeout exception and failed
								// waiting status, unless system exception handling is enabled and
								// the input came from an exception. In that case it is prepared
								// for the fail resume path and completes. The token is then
								// persisted with retries, and a final failure is only logged.
								if (!wfHandler.isSystemExceptionHandlingEnabled(null, token) || !wfHandler.checkIfAnswerFromException(workflowInput)) {
									token.setException("Timeout on signal", ExceptionContext.create(token));
									wfHandler.setWaitingStatus(WorkflowHandler.WaitingStatus.failed);
								} else {														
									wfHandler.prepareForFailResumeAfterException(token);
									wfHandler.setWaitingStatus(WorkflowHandler.WaitingStatus.completed);
								}
								try 
								{
									// Here the handler, not the engine, serves as the retry
									// manager.
									StubbornRetrier.retryAtAllCosts(12, 3000, wfHandler, new Callable<Void>() {
										@Override
										public Void call() throws Exception {
											getFactory().updateWorkflowTokenWithContent(token, token.getWorkflowTokenContent());
											return null;
										}});
								} 
								catch (Exception ex) 
								{
									LOGGER.warn("Can't update workflow token with content", ex);
								}
								
							}
							else 
							{
								// Any wake-up that is not a timeout completes the wait; only user
								// interaction signals need the answer applied below.
								wfHandler.setWaitingStatus(WorkflowHandler.WaitingStatus.completed);

								if ( signalType == 312 )
								{
									if ( workflowInput != null ) 
									{
										// With maxRetries 5, the input is reloaded at most five
										// times, 500 ms apart; if it is still not answered after
										// about 2.5 s, the token is marked failed.
										int retries = maxRetries;	  				  
										// state 1: answered
										while ( retries > 0 && workflowInput.getState() != 1 ) 
										{
											LOGGER.debug("User interaction (" + workflowInput.getId() + ") is still not answered," +
											" waiting to become answered");
											Thread.sleep(500);							
											workflowInput = getFactory().getWorkflowInputForWorkflowTokenId(token.getId());
											retries--;
										}

										if ( workflowInput.getState() != 1 )
										{
											LOGGER.warn("Received workflow answer event, but can't find workflow's answer (Can't populate out bindings)");
											setWorkflowTokenAsFailed(token.getId(), "Received workflow answer event, but can't find workflow's answer (Can't populate out bindings)", executionSessionId);
											return;
										}

										// The answer's out bindings target either the current item
										// of the workflow on top of the stack or, for an answer to
										// an exception input, a standard input item built from the
										// answer attributes.
										final Workflow wf = getFactory().getWorkflowForId(token.getCurrentWfExecution());
										if ( wf != null )
										{
											final Collection<WorkflowTokenAttribute> attributeStack = token.getCurrentAttributeStack();											
											WorkflowItem item;
											if (!wfHandler.isSystemExceptionHandlingEnabled(null, token) || !wfHandler.checkIfAnswerFromException(workflowInput)) {
												item = wf.findItemWithName( token.getCurrentItemName() );
											} else {
												wfHandler.prepareForResumeAfterException(token, workflowInput);
												item = ErrorWorkflowInput.createStandartWorkflowInput(workflowInput.getAttributes());
											}											
											WorkflowCache inputCache = new WorkflowCache(); 
											wfHandler.initCache(token.getExecutionStack());
											// Writes the answer attributes into the token's
											// attribute stack through the item's out bindings,
											// using a fresh cache. The content is serialized to
											// XML before it is persisted.
											WorkflowTokenStackHelper.populateOutBindings(item, workflowInput.getAttributes(), 
													inputCache, token, wfHandler);
											token.getWorkflowTokenContent().storeAsXml();											
											WorkflowTokenStackHelper.displayAttributeStack(attributeStack);
											try 
											{
												StubbornRetrier.retryAtAllCosts(12, 3000, wfHandler, new Callable<Void>() {
													@Override
													public Void call() throws Exception {
														getFactory().updateWorkflowTokenWithContent(token, token.getWorkflowTokenContent());
														return null;
													}});
											} catch (Exception ex) 
											{
												LOGGER.warn("Can't update workflow token with content", ex);
												setWorkflowTokenAsFailed(token.getId(), "Can't store WorkflowInput out bindings", executionSessionId);
												return;
											}
										}
										else
										{
											LOGGER.warn("Can't find workflow which was answered (Can't populate out bindings)");
											setWorkflowTokenAsFailed(token.getId(), "Can't populate WorkflowInput out bindings (unable to find Workflow)", executionSessionId);
											return;
										}
									}
									else
									{    
										LOGGER.warn("WorkflowInput is null (Can't populate out bindings)");
										setWorkflowTokenAsFailed(token.getId(), "Can't populate WorkflowInput out bindings (unable to find WorkflowInput)", executionSessionId);
										return;
									}
								}
							}			

							// Signals are cleared only after every token update has succeeded and
							// just before the handler is submitted.
							waked = clearSignal();					

							LOGGER.debug("Resume workflowExecution with id[" +
									wfTokenId + "],type[" + 
									type + "],signalType[" + 
									signalType + "]");

							// A setWorkflowTokenAsFailed on the user interaction path returns
							// before this point. The handler is submitted here, and
							// executeWorkflowHandler rejects it once the engine is stopped.
							executeWorkflowHandler(wfHandler);
						}
						else
						{
							final String msg = "Unable to resume a workflow waiting on signal, can't create the handler";
							LOGGER.warn(msg);
							setWorkflowTokenAsFailed(token.getId(), "Unable to resume a workflow waiting on signal, internal error", executionSessionId);
						}
					}
					else
					{
						final String msg = "Unable to resume a workflow waiting on signal, the token is not in the expected state"; 
						LOGGER.warn(msg);
						setWorkflowTokenAsFailed(token.getId(), msg, executionSessionId);
					}					

				}
				else 
				{
					LOGGER.warn("Unable to find WorkflowToken ("+
							wfTokenId + "), it won't be resumed (Wakeup signal will be lost)");            	  	
					removeWorkflowHandler(wfTokenId);            		 
				}
			}
			catch(InterruptedException ex) 
			{
				LOGGER.warn("WorkflowHandlerStarter thread has been interrupted");
				removeWorkflowHandler(wfTokenId);
				return;
			}
			catch ( Exception ex ) 
			{
				// Any other failure is logged briefly at warn level with the full trace at debug
				// level, and the handler is dropped so no registration is left behind.
				LOGGER.warn("Error in WorkflowHandlerStarter run loop (reason : " + ex.getMessage() + ")");
				LOGGER.debug("Error in WorkflowHandlerStarter run loop", ex);
				removeWorkflowHandler(wfTokenId);
				return;
			} finally 
			{
				if ( wfTokenId != null && !waked)
				{
					LOGGER.warn("Signals for workflowExecution with id[" +
							wfTokenId + "],type[" + 
							type + "],signalType[" + 
							signalType + "], wasn't correctly cleared");

				    clearSignal();
				}

			}
		}

		/**
		 * Removes the scheduler entry that matches the signal type. An unknown type is warned
		 * about but still returns true, so it counts as cleared; only a scheduler exception
		 * returns false.
		 */
		private boolean clearSignal() {
			try
			{
				// 310: timer signal
				if ( signalType == 310 )
				{
					signalScheduler.removeTimer(wfTokenId);
				} 
				// 311: watcher signal
				else if ( signalType == 311 )
				{		
					signalScheduler.removeWatcher(wfTokenId);
				}
				// 312: user interaction signal
				else if ( signalType == 312 )
				{		
					signalScheduler.removeUserInteraction(wfTokenId);
				}
				else
				{
					LOGGER.warn("Received a wakeup signal of unknown type (" + 
							signalType + ")");
				}
				return true;

			}
			catch( Exception ex ) {
				LOGGER.warn("Can't remove signal from the signal scheduler", ex);
			}
			return false;
		}

		/**
		 * Asks the factory to assign the input to this node's instance id; an exception is treated
		 * like a refusal, so the resume is skipped.
		 */
		private boolean adoptInput(final String wfInputId) {
			try {
				return getFactory().adoptWorkflowInput(
						wfInputId,
						nodeService.getInstanceId());
			} catch (Exception e) {
				LOGGER.warn("Unable to adopt workflow input: {} Adopted by another vCO node.", wfInputId);
				return false;
			}
		}
	}

	public void setWfHandlerExecutor(WorkflowHandlerExecutor wfHandlerExecutor) 
	{
		this.wfHandlerExecutor = wfHandlerExecutor;
	}

	public void setLogHandler(WorkflowLogHandler logHandler) 
	{
		this.logHandler = logHandler;
	}	

	public void setNotificationHandler(WorkflowNotificationHandler notificationHandler)
	{
		this.notificationHandler = notificationHandler;
	}
	
	public void setWorkflowExecutionRequestHandler(
			WorkflowExecutionRequestMessagePublisher workflowExecutionRequestMessagePublisher) 
	{
		this.workflowExecutionRequestMessagePublisher = workflowExecutionRequestMessagePublisher;
	}
	
	/**
	 * Writes the same field as setWorkflowSignalMessagePublisher; whichever setter runs last
	 * decides the publisher.
	 */
	public void setWorkflowAnswerMessageHandler(
			WorkflowSignalMessagePublisher workflowSignalMessagePublisher) 
	{
		this.workflowSignalMessagePublisher = workflowSignalMessagePublisher;
	}
	

	
	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.DisposableBean#destroy()
	 */
	@Override
	public void destroy() throws Exception {
		stopEngine();
	}

	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		this.wfHandlerCleaner.setWorkflowsHolder(this.workflowsHolder);
		synchronized (this.isRunningLock) {
			wfHandlerExecutor = new WorkflowHandlerExecutor();
			isRunning = true;
		}
		LOGGER.info("Workflow engine is started.");
	}
	
	private VSOServerFactoryClient getFactory() {		
		return factory;
	}

	public void setSignalScheduler(IWorkflowSignalScheduler signalScheduler) {
		this.signalScheduler = signalScheduler;
	}

	public void setWfHandlerCleaner(WorkflowHandlerCleaner wfHandlerCleaner) {
		this.wfHandlerCleaner = wfHandlerCleaner;
	}

	public void setNodeService(INodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setAsyncActionExecutor(AsyncActionExecutor ex) {
		this.asyncActionExecutor = ex;
	}

	/**
	 * Only a RUNNING to STANDBY change stops the engine, and only RESUMING to RUNNING restarts it;
	 * other changes are ignored. Errors are logged, not propagated to the event publisher.
	 */
	@Override
	public void onApplicationEvent(NodeStateChangedEvent event) {
		NodeState newState = event.getNewState();
		NodeState oldState = event.getOldState();
        if (oldState == NodeState.RUNNING && newState == NodeState.STANDBY) {
        	LOGGER.info("Workflow engine enters standby state");
            try {
				stopEngine();
			} catch (Exception e) {
				LOGGER.error("Exception while stop engine: ", e);
			}
        } else if (oldState == NodeState.RESUMING && newState == NodeState.RUNNING) {
            try {
				resetEngine();
			} catch (Exception e) {
				LOGGER.error("Exception while reseting engine: ", e);
			}
        }
	}

	/**
	 * Does nothing if already stopped. It interrupts running work with shutdownNow on the handler
	 * and async executors and lets queued resumes finish with a plain shutdown. It then stops the
	 * holder and clears the flag last, all under the lock, so no submission can slip in between.
	 */
	private void stopEngine() throws Exception {
		synchronized (this.isRunningLock) {

			if (!isRunning) {
				return;
			}

			LOGGER.info("Workflow engine is stopping.");
			if (wfHandlerExecutor != null) {
				wfHandlerExecutor.shutdownNow();
			}
			
			if (asyncActionExecutor != null) {
				asyncActionExecutor.shutdownNow();
			}

			workflowResumeExecutor.shutdown();
			
			if (workflowsHolder != null) {
				workflowsHolder.stop();
			}

			isRunning = false;
		}
		LOGGER.info("Workflow engine is stopped.");
	}

	/**
	 * Does nothing if already running; otherwise creates new handler and resume executors, because
	 * shut-down ones cannot be reused. It then resets the holder and the async executor, which
	 * must be present here, and sets the flag.
	 */
	private void resetEngine() {
		synchronized (this.isRunningLock) 
		{  			
			if ( isRunning ) {
				return;
			}
			
			LOGGER.info("Workflow engine enters running state");
			wfHandlerExecutor = new WorkflowHandlerExecutor();
			initializeResumeExecutor();
			workflowsHolder.reset();	
			asyncActionExecutor.reset();
			isRunning = true;
		}
	}
	
	/**
	 * Read under the lock; true once stopEngine has cleared the flag, and false again after
	 * resetEngine.
	 */
	@Override
	public boolean shouldInterrupt() 
	{
		final boolean stopped;
		synchronized (this.isRunningLock) 
		{
			stopped = !isRunning;
		}		
		return stopped;
	}

    public void setWorkflowSignalMessagePublisher(
            WorkflowSignalMessagePublisher workflowSignalMessagePublisher) {
        this.workflowSignalMessagePublisher = workflowSignalMessagePublisher;
    }

    /**
     * Same field as setWorkflowExecutionRequestHandler; whichever runs last wins, and null
     * restores local execution.
     */
    public void setWorkflowExecutionRequestMessagePublisher(
            WorkflowExecutionRequestMessagePublisher workflowExecutionRequestMessagePublisher) {
        this.workflowExecutionRequestMessagePublisher = workflowExecutionRequestMessagePublisher;
    }	
}
