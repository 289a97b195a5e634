package ch.dunes.workflow.engine.mbean.helper;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.debugger.DebugOptions;
import ch.dunes.model.workflow.SubWorkflowToken;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.ITerminate;
import ch.dunes.workflow.engine.mbean.logging.WorkflowLogHandler;
import ch.dunes.workflow.engine.mbean.notification.WorkflowNotificationHandler;
import ch.dunes.workflow.engine.mbean.runner.ActivityRunnerRegistry;
import ch.dunes.workflow.signal.mbean.IWorkflowSignalScheduler;

import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.security.session.SessionKeyFactory;
import com.vmware.o11n.service.logging.ILoggingService;
import com.vmware.o11n.service.metrics.MetricAccess;
import com.vmware.o11n.service.workflow.runtime.IDebugger;
import com.vmware.o11n.service.workflow.runtime.IExecutionContext;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container of workflow handlers responsible to create and maintain the running workflows.
 */
public class WorkflowsHolder implements ITerminate {
    /**
     * Tracks running workflow and subworkflow handlers by token id; addWorkflowHandler lets only
     * one handler exist per token.
     */
    private final Logger log = LoggerFactory.getLogger(this.getClass().getName());
    private final ConcurrentHashMap<String, WorkflowHandler> workflowHandlersMap;
    private final ConcurrentHashMap<String, ISubWorkflowHandler> subWorkflowHandlersMap;
    private ActivityRunnerRegistry activityRunnerRegistry;
    private IVSOFactory workflowFactory;
    private VcoSecurityService securityService;
    private SessionKeyFactory sessionKeyFactory;
    private WorkflowNotificationHandler notificationHandler;
    private WorkflowLogHandler logHandler;
    private ILoggingService scriptLogHandler;
    private IWorkflowSignalScheduler workflowSignalScheduler;
    private IDebugger debugger;
    private MetricAccess metrics;
    private IVSOFactoryClientFactory factoryClientFactory;

    /**
     * Milliseconds; used both for the fixed wait before terminate and for each handler's await, so
     * shutdown takes at least 15 seconds.
     */
    private static final int TIME_OUT = 15000;

    /**
     * Creates an instance of <code>WorkflowsHolder</code> without creating a <code>ActivityRunnerRegistry</code>;
     * the registry is created on first use.
     */
    public WorkflowsHolder() {
        this.workflowHandlersMap = new ConcurrentHashMap<String, WorkflowHandler>();
        this.subWorkflowHandlersMap = new ConcurrentHashMap<String, ISubWorkflowHandler>();
    }

    /**
     * Resets the registry, clearing the <code>handlersMap</code> that is holding the current executing workflows.
     */
    public void reset() {
        this.workflowHandlersMap.clear();
        this.subWorkflowHandlersMap.clear();
        // The registry is rebuilt lazily on the next handler creation.
        this.activityRunnerRegistry = null;
    }

    /**
     * Returns the handler instance of the current workflow identified by the <code>WorkflowToken</code> identifier.
     *
     * @param tokenIdIdentifier
     *            the identifier of the token
     *
     * @return the <code>WorkflowHandler</code> instance, null if <code>tokenIdentifier</code> was not found in the
     *         holder.
     */
    public WorkflowHandler getWorkflowHandler(String tokenIdIdentifier) {
        WorkflowHandler wfHandler = null;
        if (tokenIdIdentifier != null) {
            // Locking the map keeps reads in step with the compound check-then-put in
            // addWorkflowHandler.
            synchronized (workflowHandlersMap) {
                wfHandler = workflowHandlersMap.get(tokenIdIdentifier);
            }
        }
        return wfHandler;
    }

    /**
     * Returns the handler instance of the workflow identified by the <code>WorkflowToken</code>.
     *
     * @param wfToken
     *            the token to search for already created workflow
     *
     * @return the <code>WorkflowHandler</code> instance, null if <code>wfToken</code> was not found in the holder.
     */
    public WorkflowHandler getWorkflowHandler(WorkflowToken wfToken) {
        WorkflowHandler wfHandler = null;
        if (wfToken != null) {
            String key = wfToken.getId();
            synchronized (workflowHandlersMap) {
                wfHandler = workflowHandlersMap.get(key);
            }
        }
        return wfHandler;
    }

    /**
     * Returns the handler instance of the subworkflow identified by the <code>SubWorkflowToken</code>.
     *
     * @param wfToken
     *            the token to search for already created workflow
     *
     * @return the <code>ISubWorkflowHandler</code> instance, null if <code>wfToken</code> was not found in the holder.
     */
    public ISubWorkflowHandler getSubWorkflowHandler(SubWorkflowToken wfToken) {
        ISubWorkflowHandler wfHandler = null;
        if (wfToken != null) {
            String key = wfToken.getId();
            synchronized (subWorkflowHandlersMap) {
                wfHandler = subWorkflowHandlersMap.get(key);
            }
        }
        return wfHandler;
    }

    /**
     * Add a new workflow handler to the workflow holder, if a <code>WorkflowHandler</code> can be created.
     *
     * @param executionContext
     *            the <code>WorkflowToken</code> instance provided by the caller to initialize a workflow handler
     * @param isWorkflowResumed
     *            true if the handler will be resumed from start of a previous execution state (after a service
     *            restart)
     * @param debugWorkflowOption
     *            not used
     *
     * @throws DunesServerException
     *             if the execution context is null
     *
     * @return the <code>WorkflowHandler</code> instance associated with the provided <code>WorkflowToken</code>
     */
    public WorkflowHandler addWorkflowHandler(IExecutionContext executionContext, boolean isWorkflowResumed,
            boolean debugWorkflowOption) throws DunesServerException {
        // The debug flag is dropped; this overload always creates a regular handler with system
        // resume disabled.
        return addWorkflowHandler(executionContext, isWorkflowResumed, null, false);
    }

    /**
     * Add a new workflow handler to the workflow holder, if a <code>WorkflowHandler</code> can be created.
     *
     * @param executionContext
     *            the <code>WorkflowToken</code> instance provided by the caller to initialize a workflow handler
     * @param isWorkflowResumed
     *            true if the handler will be resumed from start of a previous execution state (after a service
     *            restart)
     * @param debugOptions
     *            options for debugging workflow, if null or not enabled a regular handler is created
     * @param systemResumeFromFailedEnabled
     *            indicates is system resume from failed state is enabled
     *
     * @throws DunesServerException
     *             if the execution context is null
     *
     * @return the <code>WorkflowHandler</code> instance associated with the provided <code>WorkflowToken</code>
     */
    public WorkflowHandler addWorkflowHandler(IExecutionContext executionContext, boolean isWorkflowResumed,
            DebugOptions debugOptions, boolean systemResumeFromFailedEnabled)
            throws DunesServerException {
        WorkflowHandler wfHandler = null;

        if (executionContext != null) {
            // Lookup, creation and insertion happen under one lock so two callers for the same
            // token cannot create two handlers.
            synchronized (workflowHandlersMap) {
                String tokenId = executionContext.getExecutionIdentifier();
                wfHandler = workflowHandlersMap.get(tokenId);

                if (wfHandler == null) {
                    try {
                        if (debugOptions != null && debugOptions.isDebugEnabled()) {
                            wfHandler = new DebuggerWorkflowHandler(isWorkflowResumed, executionContext,
                                    securityService, getFactory(), this, getActivityRunnerRegistry(),
                                    notificationHandler, debugger, debugOptions, metrics);
                        } else {
                            wfHandler = new WorkflowHandler(
                                    isWorkflowResumed, executionContext, securityService, getFactory(), this,
                                    getActivityRunnerRegistry(), notificationHandler, metrics);
                        }
                        wfHandler.setLogHandler(logHandler);
                        wfHandler.setScriptLogHandler(scriptLogHandler);
                        wfHandler.setSystemResumeFromFailedEnabled(systemResumeFromFailedEnabled);
                        // Stored only after the log handlers and resume flag are set, so other
                        // threads never see a handler that is only half set up.
                        workflowHandlersMap.put(tokenId, wfHandler);
                    } catch (Exception ex) {
                        // On a creation failure the method goes on with wfHandler still null
                        // instead of throwing.
                        log.warn("Unable to create Handler for WorkflowToken [" + tokenId + "]", ex);
                    }
                } else {
                    log.debug("Using the same handler for token " + tokenId);
                    // An existing handler for the token is reused and resumed rather than
                    // replaced.
                    wfHandler.resume(isWorkflowResumed);
                }
            }
            // Runs outside the lock; if creation failed, wfHandler is null here and this call
            // throws a NullPointerException.
            if (factoryClientFactory != null)
                wfHandler.setFactoryClientFactoty(factoryClientFactory);
        } else {
            throw new DunesServerException("No WorkflowToken");
        }

        return wfHandler;
    }

    public void setFactoryClientFactory(IVSOFactoryClientFactory factoryClientFactory) {
        this.factoryClientFactory = factoryClientFactory;
    }

    /**
     * Remove the handler from the holder and optionally interrupt the workflow associated with the provided key.
     *
     * @param key
     *            the handler identifier
     * @param doInterrupt
     *            "true" indicates that the associated workflow handler should be stopped.
     */
    public void removeWorkflowHandler(String key, boolean doInterrupt) {
        if (key != null) {
            WorkflowHandler handler = null;
            synchronized (workflowHandlersMap) {
                // Removed under the lock, but terminated outside it so a slow stop does not block
                // other map access.
                handler = workflowHandlersMap.remove(key);
            }
            // Handlers that are no longer running are only removed, never terminated.
            if (doInterrupt && (null != handler) && handler.isRunning()) {
                handler.terminate();
            }
        }
    }

    /**
     * Remove the handler from the holder and terminate it if possible.
     *
     * @param key
     *            the handler identifier
     */
    public void removeSubWorkflowHolder(String key) {
        if (key != null) {
            synchronized (subWorkflowHandlersMap) {
                ISubWorkflowHandler wfHandler = null;
                wfHandler = subWorkflowHandlersMap.remove(key);
                if (wfHandler != null) {
                    try {
                        wfHandler.terminate();
                    } catch (Exception ex) {
                        // Errors from a subworkflow's terminate are ignored so removal still
                        // finishes.
                        IgnoredException.ignore(ex);
                    }
                }
            }
        }
    }

    @Override
    public void terminate() {
        List<WorkflowHandler> toTerminate = new ArrayList<WorkflowHandler>();
        synchronized (workflowHandlersMap) {
            Enumeration<WorkflowHandler> myEnum = workflowHandlersMap.elements();
            while (myEnum.hasMoreElements()) {
                WorkflowHandler handler = myEnum.nextElement();
                // Handlers are marked and the map cleared under the lock, but the slow termination
                // happens after the lock is released.
                handler.markAsInterrupted();
                toTerminate.add(handler);
            }
            workflowHandlersMap.clear();
        }

        awaitTermination(toTerminate);

        // Subworkflows are stopped only after every workflow handler has been awaited.
        synchronized (subWorkflowHandlersMap) {
            Enumeration<ISubWorkflowHandler> myEnum = subWorkflowHandlersMap.elements();
            while (myEnum.hasMoreElements()) {
                try {
                    myEnum.nextElement().terminate();
                } catch (Exception ex) {
                    IgnoredException.ignore(ex);
                }
            }
            subWorkflowHandlersMap.clear();
        }
    }

    private void awaitTermination(List<WorkflowHandler> terminating) {
        try {
            // Gives marked handlers a fixed grace period to stop on their own before they are
            // forced to terminate.
            Thread.sleep(TIME_OUT);
        } catch (InterruptedException e) {
            IgnoredException.ignore(e);
        }

        // All handlers are asked to terminate first, then awaited, so their timeouts run in
        // parallel rather than one after another.
        for (WorkflowHandler workflowHandler : terminating) {
            workflowHandler.terminate();
        }

        for (WorkflowHandler workflowHandler : terminating) {
            workflowHandler.awaitTermination(TIME_OUT);
        }
    }

    /**
     * Returns the size of the holder
     *
     * @return the size of the holder
     */
    public int workflowHandlersCount() {
        return workflowHandlersMap.size();
    }

    /**
     * Request all running handlers to cleanup their state and stop.
     *
     * @throws Exception
     *             on error.
     */
    public void stop() throws Exception {
        // Handlers are stopped before the registry shuts down, so none is left running against a
        // dead registry.
        terminate();
        if (this.activityRunnerRegistry != null) {
            this.activityRunnerRegistry.shutdown();
            this.activityRunnerRegistry = null;
        }
        if (log.isDebugEnabled()) {
            log.debug("Workflow holder stopped.");
        }
    }

    /**
     * Double-checked lazy creation; the synchronized init re-checks so only one registry gets
     * built.
     */
    private ActivityRunnerRegistry getActivityRunnerRegistry() {
        if (this.activityRunnerRegistry == null) {
            initActivityRunnerRegistry();
        }
        return this.activityRunnerRegistry;
    }

    private synchronized void initActivityRunnerRegistry() {
        if (this.activityRunnerRegistry == null) {
            this.activityRunnerRegistry = new ActivityRunnerRegistry();
            // Uses the factory, security service, signal scheduler and session key factory as they
            // are set at first use, so they must be injected before any handler is added.
            this.activityRunnerRegistry.initializeRunners(getFactory(), securityService, workflowSignalScheduler,
                    sessionKeyFactory);
        }
    }

    private IVSOFactory getFactory() {
        return workflowFactory;
    }

    public void setSecurityService(VcoSecurityService security) {
        this.securityService = security;
    }

    /**
     * @param sessionKeyFactory
     *            the sessionKeyFactory to set
     */
    public void setSessionKeyFactory(SessionKeyFactory sessionKeyFactory) {
        this.sessionKeyFactory = sessionKeyFactory;
    }

    /**
     * Init the WorkflowNotificationHandler.
     *
     * @param notificationHandler
     *            the notification handler to set
     */
    public void setNotificationHandler(WorkflowNotificationHandler notificationHandler) {
        this.notificationHandler = notificationHandler;
    }

    /**
     * Init the WorkflowLogHandler.
     *
     * @param logHandler
     *            the log handler to set
     */
    public void setLogHandler(WorkflowLogHandler logHandler) {
        this.logHandler = logHandler;
    }

    /**
     * Inits the ILoggingService.
     *
     * @param logHandler
     *            the script log handler to set
     */
    public void setScriptLogHandler(ILoggingService logHandler) {
        this.scriptLogHandler = logHandler;
    }

    public void setWorkflowSignalScheduler(IWorkflowSignalScheduler workflowSignalScheduler) {
        this.workflowSignalScheduler = workflowSignalScheduler;
    }

    public void setWorkflowFactory(IVSOFactory workflowFactory) {
        this.workflowFactory = workflowFactory;
    }

    /**
     * @param debugger
     *            the debugger to set
     */
    public void setDebugger(IDebugger debugger) {
        this.debugger = debugger;
    }

    public void setMetrics(MetricAccess metrics) {
        this.metrics = metrics;
    }

    /**
     * @return the workflowFactory
     */
    public IVSOFactory getWorkflowsFactory() {
        return workflowFactory;
    }
}
