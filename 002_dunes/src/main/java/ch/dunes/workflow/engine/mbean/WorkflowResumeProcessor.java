/*
 * Decides what happens to a persisted workflow token that is to be resumed. The workflow's restart
 * mode is looked up through the server factory. The token is then either marked failed (server in
 * safe mode, or restart mode 0) or handed to the workflow engine with a resolved execution
 * session. Every failing path sets global and current item state to "failed", stamps an end date,
 * persists the token and writes an entry to the workflow's own log. Session ids already given to
 * the engine by this instance are kept in sessionIds, and a repeated one is replaced by a forked
 * session before use.
 */
package ch.dunes.workflow.engine.mbean;

import ch.dunes.ejb.client.VSOInternalServerFactoryClient;
import ch.dunes.ejb.client.VSOServerFactoryClient;
import ch.dunes.model.util.PolicyConstants;
import ch.dunes.model.workflow.IdStack;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.UserToken;
import ch.dunes.util.security.PasswordTokenUtils;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.workflow.engine.mbean.helper.WorkflowLogger;
import ch.dunes.workflow.engine.mbean.notification.WorkflowNotificationHandler;
import ch.dunes.workflow.engine.mbean.notification.WorkflowTokenExecutionMessage;

import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.security.util.TokenHelper;
import com.vmware.o11n.service.workflow.runtime.IExecutionContext;
import com.vmware.o11n.service.workflow.runtime.IWorkflowEngine;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Handle a workflow token to resume a workflow path
 *
 */
public class WorkflowResumeProcessor {

    private static final Logger log = LoggerFactory.getLogger(WorkflowResumeProcessor.class);

    /**
     * Optional collaborator: fireNotification checks it for null and only logs at debug level when
     * it is absent, so safe-mode handling still completes without it.
     */
    @Autowired
    private WorkflowNotificationHandler notificationHandler;

    @Autowired
    private VcoSecurityService securityService;

    /**
     * Receives the ExecutionContext built in startWorkflow; the resume itself is delegated
     * entirely to it.
     */
    @Autowired
    private IWorkflowEngine tokenExecutor;

    /**
     * Used to load the workflow, persist token changes through updateWorkflowTokenOnly, read the
     * log trace id and read the server session id for notifications.
     */
    @Autowired
    private VSOInternalServerFactoryClient factory;

    /**
     * Passed as the client id of every notification message built in fireNotification.
     */
    private String clientId;

    /**
     * Used as a set of execution session ids already handed to the engine, with key and value
     * always the same string. This class only adds to it and never removes entries, so it covers
     * every token resumed through this instance.
     */
    private final Map<String, String> sessionIds = new HashMap<String, String>();

    /**
     * Try to resume a workflow path corresponding to the given token
     *
     * @param token
     */
    public void resumeWorkflow(final WorkflowToken token)  {
        // The first id of the token's execution stack names the workflow whose restart mode
        // decides between resuming and failing.
        final IdStack idStack = token.getExecutionStack();
        // 1 = restart mode, 0 = don't restart mode
        int wfRestartMode = 1;
        Workflow wf = null;
        try {
            // If this lookup throws, wf stays null and restart mode falls back to 1, so the token
            // is still resumed; startWorkflow then uses the execution stack string in place of the
            // workflow name.
            wf = getFactory().getWorkflowForId(idStack.getFirstStackId());
            wfRestartMode = wf.getRestartMode();
        } catch (Exception ex) {
            //->assume it's a restart_mode
            wfRestartMode = 1;
            log.warn("Unable to get workflow for token '" + token.getId() + "'", ex);
        }

        // Safe mode is tested first, so it overrides the restart mode: a token whose workflow has
        // restart mode 1 is still failed while the server is in safe mode.
        if (PolicyConstants.isSafeMode()) {
            handleSafeMode(token);
        } else if (wfRestartMode == 0) {
            handleDontRestartMode(token);
        } else {
            this.startWorkflow(wf, token);
        }
    }

    public IWorkflowEngine getTokenExecutor() {
        return this.tokenExecutor;
    }

    public void setTokenExecutor(final WorkflowEngine tokenExecutor) {
        this.tokenExecutor = tokenExecutor;
    }

    /**
     * Returns the internal client through its public client type; all the private handlers reach
     * persistence through this getter or the field.
     */
    public VSOServerFactoryClient getFactory() {
        return this.factory;
    }

    public void setFactory(final VSOInternalServerFactoryClient factory) {
        this.factory = factory;
    }

    /**
     * Fails the token without resuming it and, unlike handleSafeMode, posts no notification. Any
     * exception is logged and swallowed, so a failure partway leaves the token as last persisted.
     */
    private void handleDontRestartMode(final WorkflowToken token) {
        try {
            log.debug("Workflow in 'DON'T restart' mode, the workflow '" + token.getDisplayTitle() + "' will not be resumed.");

            token.setGlobalState("failed");
            token.setCurrentItemState("failed");
            token.setEndDate(new Date());
            // The state is persisted before the log entry is written, so the token is stored as
            // failed even when creating or writing the workflow log throws.
            getFactory().updateWorkflowTokenOnly(token);

            // Log the failure inside the workflow
            WorkflowLogger wfLogger = new WorkflowLogger(token, "Internal");
            wfLogger.logWorkflowAction("Workflow has failed", "Workflow in 'DON'T restart' mode, the workflow execution has not been resumed");
        } catch (Exception ex) {
            log.warn("Unable to set state failed for token '" + token.getId() + "'", ex);
        }
    }

    /**
     * Same failure steps as handleDontRestartMode, plus an "edit" notification for the token sent
     * under its running user name and the factory's own session id.
     */
    private void handleSafeMode(final WorkflowToken token) {
        try {
            log.debug("Server in safe-mode, the workflow '" + token.getDisplayTitle() + "' will not be resumed.");

            token.setGlobalState("failed");
            token.setCurrentItemState("failed");
            token.setEndDate(new Date());
            getFactory().updateWorkflowTokenOnly(token);

            fireNotification(token, token.getRunningUserName(), getFactory().getSessionID());

            // Log the failure inside the workflow
            WorkflowLogger wfLogger = new WorkflowLogger(token, "Internal");
            wfLogger.logWorkflowAction("Workflow has failed", "Server in safe mode, the workflow execution has not be resumed");
        } catch (Exception ex) {
            log.warn("Unable to set state failed for token '" + token.getId() + "'", ex);
        }
    }

    /**
     * Resumes one token through the engine. A user token is built from the stored user name and
     * password. If that fails, checkUserSession may supply one from configured credentials. The
     * resulting session id is forked if it was already used, recorded, and put into an
     * ExecutionContext. Every Throwable, including an interrupt during the sleep, is caught and
     * only logged.
     */
    private void startWorkflow(final Workflow wf, final WorkflowToken token) {
        try {
            // Workflows issued from a task are not resumed
            if (null != token.getTaskId()) {
                log.info("Workflow '" + token.getDisplayTitle() + "' was issued from a task, it won't be resumed");
                this.failWorkflowToken(token, "Workflow was issued from a task, the workflow execution has not been resumed");
                return;
            }

            // If the token has a password, we will try to preserve user's session id
            final String passwd = token.getRunningPassword();
            IVcoUserToken vcoUserToken = null;
            try {
                // Any exception here is logged and leaves vcoUserToken null, which sends control
                // to the fallback branch below.
                vcoUserToken = TokenHelper.userTokenFrom(token.getRunningUserName(), passwd, this.securityService);
            } catch (Exception e) {
                String workflowName = (null != wf) ? wf.getName() : token.getWfExecutionStack();
                String msg = "Unable to resume workflow:[" + workflowName + "], reason: " + e.getMessage();
                log.warn(msg);
                if (log.isDebugEnabled()) {
                    log.debug("Unable to resume workflow:[" + workflowName + "]", e);
                }
            }

            String executionSessionId = null;
            if (null != vcoUserToken) {
                executionSessionId = vcoUserToken.getSessionId();
                // A reused session id is forked. The token's stored password is then replaced with
                // the forked id and persisted, so a later resume of this token starts from its own
                // session.
                if (this.sessionIds.containsKey(executionSessionId)) {
                    executionSessionId = this.securityService.forkSession(executionSessionId);
                    log.info("Fork executionSessionId for token '" + token.getId() + "'");
                    token.setRunningPassword(PasswordTokenUtils.prepare(executionSessionId));
                    this.factory.updateWorkflowTokenOnly(token);
                }

                // Recorded after any fork, so a later token that presents the same original id is
                // forked as well.
                this.sessionIds.put(executionSessionId, executionSessionId);

            } else {
                // User's session is not available
                // Try to use the user login as last chance
                vcoUserToken = checkUserSession(vcoUserToken, token.getRunningUserName(), this.securityService);
                if (null != vcoUserToken) {
                    executionSessionId = vcoUserToken.getSessionId();
                    if (this.sessionIds.containsKey(executionSessionId)) {
                        executionSessionId = this.securityService.forkSession(executionSessionId);
                        log.info("Fork executionSessionId for token '" + token.getId() + "'");
                    }

                    this.sessionIds.put(executionSessionId, executionSessionId);
                    // Unlike the first branch, the password is rewritten and persisted even when
                    // no fork happened, so the token keeps the session created by the fallback
                    // login.
                    token.setRunningPassword(PasswordTokenUtils.prepare(executionSessionId));
                    this.factory.updateWorkflowTokenOnly(token);
                }

                // If after all attempts executionSessionId is still null, fail the token
                if (executionSessionId == null) {
                    final String msg = "Unable to resume workflow execution [" + token.getId() + "], unable to create user session";
                    log.error(msg);
                    this.failWorkflowToken(token, msg);
                    return;
                }
            }

            // Fetched per token id and carried in the context alongside the session, user,
            // execution, ancestor id, tenant and attribute stack.
            final String traceId = this.factory.getLogTraceId(token.getId());

            // vcoUserToken cannot be null at this point: each branch above either assigned it a
            // non-null value or returned before reaching here.
            final IExecutionContext executionContext = new ExecutionContext(executionSessionId,
                            token.getRunningUserName(), token.getCurrentWfExecution(),
                            traceId, token.getAncestorTokenId(), token.getId(), vcoUserToken.getTenant(),
                            token.getCurrentAttributeStack());

            log.info("Resuming workflow '" + token.getDisplayTitle() + "'");
            if (log.isDebugEnabled()) {
                log.debug("----Resuming workflow '" + token.getWfExecutionStack() + "' execution from itemStack : '" + token.getItemNameStack()
                                + "'");
            }
            this.tokenExecutor.resumeWorkflow(executionContext);

            // Give a small break to engine to start
            Thread.sleep(50);
        } catch (Throwable ex) {
            log.warn("Unable to start active workflow for token '" + token.getId() + "'", ex);
        }
    }

    /**
     * Common failure path for startWorkflow. It takes the same steps as handleDontRestartMode but
     * writes the caller's description into the workflow log.
     */
    private void failWorkflowToken(final WorkflowToken token, final String longDescription) {
        try {
            token.setGlobalState("failed");
            token.setCurrentItemState("failed");
            token.setEndDate(new Date());
            getFactory().updateWorkflowTokenOnly(token);

            // Log the failure message inside the workflow
            WorkflowLogger wfLogger = new WorkflowLogger(token, "Internal");
            wfLogger.logWorkflowAction("Workflow has failed", longDescription);
        } catch (Exception ex) {
            log.warn("Unable to set state failed for token '" + token.getId() + "'", ex);
        }
    }

    /**
     * Builds an "edit" execution message carrying the token, user, session id and clientId, and
     * posts it when a handler is configured.
     */
    private void fireNotification(final WorkflowToken token, final String username, final String sessionId) {
        if (null != this.notificationHandler) {
            final String executionSession = sessionId;
            final WorkflowTokenExecutionMessage workflowTokenExecutionMessage = new WorkflowTokenExecutionMessage(username,
                            executionSession, this.clientId, token, "edit");
            this.notificationHandler.postNotification(workflowTokenExecutionMessage);
        } else {
            log.debug("No NotificationHandler configured!!!");
        }
    }

    /**
     * Return a hopefully valid session, recover as much as possible
     *
     * @param userToken
     * @param runningUserName
     * @param securityService
     * @return
     */
    public static IVcoUserToken checkUserSession(IUserToken userToken, String runningUserName,
                    VcoSecurityService securityService) {
        // The outcome depends on the input. A non-null token that is not an IVcoUserToken yields
        // null. An IVcoUserToken is returned unchanged. Null yields an authenticated token only
        // when the fix is enabled and a password is configured for the user; otherwise it yields
        // null.
        IVcoUserToken fixedToken = null;

        if (!(userToken instanceof IVcoUserToken) && userToken != null) {
            return null;
        } else {
            fixedToken = (IVcoUserToken) userToken;
        }

        if (userToken == null) {
            // Only the presence of this property is tested; its value is never read.
            if (System.getProperty("com.vmware.o11n.usersession.enable-fix") != null) {
                log.info("User session fix enabled; retrieving password for user: " + runningUserName);
                char[] userPassword = guessPasswordOfUser(runningUserName);
                if (userPassword != null) {
                    fixedToken = securityService.authenticate(new UserToken(runningUserName, userPassword));
                    log.info("User session fix enabled; user token updated for user: " + runningUserName);
                }
            } else {
                log.warn("User session fix disabled");
            }
        }

        return fixedToken;
    }

    /**
     * Reads the system property made of the fixed credentials prefix plus the user name. For
     * example, user "alice" is looked up under the prefix followed by "alice". It returns null
     * when that property is unset, and otherwise a new char array from toCharArray.
     */
    public static char[] guessPasswordOfUser(String runningUserName) {
        String password = System.getProperty("com.vmware.o11n.usersession.credentials." + runningUserName);
        if (password == null) {
            return null;
        }
        return password.toCharArray();
    }
}
