/*
 * Runs one workflow execution on a worker thread, driving the persisted workflow token from its
 * current position until it ends, waits or is canceled. doExecute loads the token, connects a
 * server factory client under the execution session, enters a Rhino context and scripting object,
 * then steps through workflow items. Each step's ActivityResult picks the next item: normal
 * transitions follow the item's links, while exceptions go to the item's own catch, system
 * exception handling, the default error handler, or unwind nested workflow stacks. State is shared
 * across calls: a status field other threads read and write (cancel, terminate, waiting status), a
 * stack of WorkflowCache layers that tracks the execution stack, and the token, which is
 * checkpointed with retries. end() runs last on every path through doExecute after a token is
 * loaded, and releases callers blocked in awaitTermination.
 */
package ch.dunes.workflow.engine.mbean.helper;

import ch.dunes.ejb.client.VSOServerFactoryClient;
import ch.dunes.log.IgnoredException;
import ch.dunes.model.IArgument;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.NotRegisteredException;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.ar.AccessRightsCallback;
import ch.dunes.model.ar.AccessRightsTemplate;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.ParameterValidationProblem;
import ch.dunes.model.users.VSOUser;
import ch.dunes.model.workflow.ExceptionContext;
import ch.dunes.model.workflow.IdStack;
import ch.dunes.model.workflow.TransitionType;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.model.workflow.WorkflowItemForeach;
import ch.dunes.model.workflow.WorkflowParameterValidator;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.model.workflow.WorkflowTokenAttributeStack;
import ch.dunes.model.workflow.WorkflowTokenContent;
import ch.dunes.scripting.common.ScriptInterruptedException;
import ch.dunes.scripting.jsmodel.VcoContextFactory;
import ch.dunes.scripting.server.script.LogHelper;
import ch.dunes.scripting.server.script.MainScriptingObject;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.IRetryManager;
import ch.dunes.util.ITerminate;
import ch.dunes.util.Localizator;
import ch.dunes.util.StubbornRetrier;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.workflow.engine.mbean.ExecutionContext;
import ch.dunes.workflow.engine.mbean.ScriptExecutionException;
import ch.dunes.workflow.engine.mbean.WorkflowExecutionContext;
import ch.dunes.workflow.engine.mbean.error.WorkflowExceptionHandler;
import ch.dunes.workflow.engine.mbean.logging.WorkflowEngineLogAction;
import ch.dunes.workflow.engine.mbean.logging.WorkflowLogHandler;
import ch.dunes.workflow.engine.mbean.logging.WorkflowLogMessage;
import ch.dunes.workflow.engine.mbean.notification.WorkflowNotificationHandler;
import ch.dunes.workflow.engine.mbean.notification.WorkflowTokenExecutionMessage;
import ch.dunes.workflow.engine.mbean.runner.AbstractWorkflowItemRunner;
import ch.dunes.workflow.engine.mbean.runner.ActivityContext;
import ch.dunes.workflow.engine.mbean.runner.ActivityResult;
import ch.dunes.workflow.engine.mbean.runner.ActivityRunnerRegistry;
import ch.dunes.workflow.engine.mbean.runner.BusinessStateHelper;
import ch.dunes.workflow.engine.mbean.runner.CallWorkflowResult;
import ch.dunes.workflow.engine.mbean.runner.WorkflowDisplayer;

import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.service.logging.ILoggingService;
import com.vmware.o11n.service.metrics.MetricAccess;
import com.vmware.o11n.service.workflow.runtime.IExecutionContext;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * The handler is submitted as a Runnable, passes itself to StubbornRetrier as the retry manager
 * for token checkpoints, and exposes terminate() to stop the running future.
 */
public class WorkflowHandler implements Runnable, IRetryManager, ITerminate {

   static {
      // shall be done before using Rhino.
      try {
         // Installs the global Rhino context factory once per class load, before init enters any
         // Context. If a global factory is already installed the call fails, and that failure is
         // ignored so class loading still succeeds.
         ContextFactory.initGlobal(new VcoContextFactory());
      } catch (Exception e) {
         IgnoredException.ignore(e);
      }
   }

   /**
    * Lifecycle of one run: initialized in init, active when token execution begins, waiting on a
    * wait state, and completed, canceled or failed at the end; isCompleted treats the last three
    * as terminal.
    */
   enum Status {
      initialized, active, waiting, completed, canceled, failed
   }

   /**
    * Set from outside through setWaitingStatus to tell handleResumeWaitingOnSignal how a wait
    * ended; none means the current item is simply executed again.
    */
   public static enum WaitingStatus {
      none, failed, completed
   }

   /**
    * Labels returned by getAttributeType and printed in the execution stack dump.
    */
   private static final String ATTRIBUTE_LBL = "attribute";
   private static final String OUTPUT_LBL = "output";
   private static final String INPUT_LBL = "input";
   /**
    * Read once in the constructor; when the property is false, setAttributeToCache becomes a
    * no-op, but cache layers are still pushed and popped.
    */
   private static final String ENABLE_WORKFLOW_CACHE_KEY = "com.vmware.workflow.cache.enabled";
   private static final String ENABLE_WORKFLOW_CACHE_DEFAULT = "true";

   private static final Localizator LOCALIZATOR = new Localizator(
         WorkflowHandler.class.getClassLoader(),
         "ch/dunes/workflow/engine/mbean/helper/WorkflowHandler");
   /**
    * Together with the quadratic back-off in waitBeforeLoadAttemp, 15 attempts wait 1, 4, 9 ...
    * 196 seconds before attempts 2 to 15, 1015 seconds in total.
    */
   private static final int LOAD_TOKEN_ATTEMPTS = 15;

   /**
    * Receives the execution stack dump of failed runs.
    */
   private static Logger scriptingLog = LoggerFactory.getLogger("SCRIPTING_LOG");

   private static final Logger log =
         LoggerFactory.getLogger(WorkflowHandler.class);

   /**
    * Volatile because cancel, terminate and markAsCanceled can be called from other threads while
    * the worker thread reads it between steps.
    */
   private volatile Status status;

   /**
    * Set by cancelWorkflow and checked before every step, so a cancel takes effect even when the
    * thread is not interrupted; end() resets it.
    */
   private volatile boolean pendingCancel;

   /**
    * Marks a stop that is not a cancel (terminate without a pending cancel, or markAsInterrupted);
    * it stops stepping without finishing the token and keeps the factory session in end().
    */
   private volatile boolean interrupted;

   /**
    * Written by setWaitingStatus and consumed once by handleResumeWaitingOnSignal, which resets it
    * to none.
    */
   private volatile WaitingStatus waitingStatus = WaitingStatus.none;

   /**
    * Completed in end(); awaitTermination blocks on it.
    */
   private final FutureResult<Boolean> done = new FutureResult<Boolean>();

   /**
    * True when this run continues an earlier execution; it picks the resumed or started log entry
    * and is required for the resume-from-failed path in handleResumeWaitingOnSignal.
    */
   private boolean resumed = false;

   /**
    * Display name comes from the connected factory's user, or "Unknown"; running name and password
    * are copied into the token at each checkpoint and replaced by changeUserToken.
    */
   private volatile String displayUserName;
   private volatile String runningUserName;
   private volatile String password;
   private volatile String executionSessionId;

   /**
    * Created by connectFactory and set to null by disconnectFactory; most token content reads,
    * notifications and user lookups go through it.
    */
   private volatile VSOServerFactoryClient factory;
   private volatile IExecutionContext executionContext;

   /**
    * Created in init and exited in end().
    */
   private MainScriptingObject mainScriptingObject;

   // used for cache
   private boolean useCache = true;
   /**
    * Created lazily by initCache; its layers are one for the workflow at the bottom of the
    * execution stack plus two for each nested workflow, and the top layer belongs to the item
    * currently executing.
    */
   private Stack<WorkflowCache> objectCacheStack;

   /**
    * Set by setFuture from whoever submits the handler; terminate and isRunning work on it.
    */
   private Future<?> future;

   private final VcoSecurityService securityService;
   /**
    * Execution identifier taken from the execution context; used to load the token and to remove
    * this handler from the holder.
    */
   private String workflowTokenId;

   /**
    * Taken from the execution context, or from the token in doExecute when the context has none.
    */
   private String ancestorTokenId;

   /**
    * Unique trace identifier across distributed hierarchical request.
    */
   private String traceId;
   /**
    * Loads tokens and workflows and persists token updates.
    */
   private final IVSOFactory workflowFactory;

   /**
    * Holder this handler removes itself from in end() unless the run stops in a waiting state.
    */
   private final WorkflowsHolder handlersHolder;

   /**
    * Default client factory; setFactoryClientFactoty can replace it before connectFactory runs.
    */
   private IVSOFactoryClientFactory factoryClientFactoty =
         new LocalVSOFactoryClientFactory();

   /**
    * Optional; writeLogMessage only logs a debug line when it is not set.
    */
   private WorkflowLogHandler logHandler;

   private ILoggingService scriptLogHandler;

   /**
    * Maps item classes to runners; a missing runner means the item is an end item handled inline,
    * or is unsupported.
    */
   private final ActivityRunnerRegistry activityRunnerRegistry;

   /**
    * Workflow loaded in handleTokenExecution from the last id on the execution stack;
    * getCurrentWorkflow and getCurrentWorkflowItem reuse it while the token's current execution id
    * matches it.
    */
   private Workflow workflow;

   private final WorkflowNotificationHandler notificationHandler;

   /**
    * Server-level setting used when the root workflow's resume-from-failed mode is 0.
    */
   private boolean systemResumeFromFailedEnabled;

   private final WorkflowExceptionHandler systemExceptionHandler;

   /**
    * Above zero only inside requestElementExecution and requestElementResume; cancelWorkflow
    * interrupts the thread only while it is.
    */
   private final AtomicInteger allowedThreadInterruptions = new AtomicInteger(0);

   /**
    * May be null, in which case resource usage is not tracked.
    */
   private MetricAccess metrics;

   public WorkflowHandler(boolean resumed, IExecutionContext executionContext,
         VcoSecurityService securityService, IVSOFactory workflowFactory,
         WorkflowsHolder holder, ActivityRunnerRegistry activityRunnerRegistry,
         WorkflowNotificationHandler notificationHandler, MetricAccess metrics)
         throws DunesServerException {
      this.resumed = resumed;
      this.securityService = securityService;
      this.workflowFactory = workflowFactory;
      this.handlersHolder = holder;
      this.activityRunnerRegistry = activityRunnerRegistry;
      this.executionContext = executionContext;
      this.notificationHandler = notificationHandler;
      this.metrics = metrics;

      try {
         // parseBoolean yields false for any value other than "true" ignoring case, so a typo in
         // the property disables the cache.
         useCache = Boolean.parseBoolean(System.getProperty(ENABLE_WORKFLOW_CACHE_KEY, ENABLE_WORKFLOW_CACHE_DEFAULT));
      } catch (Exception e) {
         IgnoredException.ignore(e);
      }

      // Both an execution context and a principal session id are required; otherwise construction
      // fails, so every handler has a session id and a system exception handler.
      if (null != executionContext) {
         workflowTokenId = executionContext.getExecutionIdentifier();
         ancestorTokenId = executionContext.getAncestorIdentifier();
         traceId = executionContext.getTraceId();
         if (executionContext.getPrincipalSessionId() != null) {
            executionSessionId = executionContext.getPrincipalSessionId();
            systemExceptionHandler = new WorkflowExceptionHandler();
         } else {
            throw new DunesServerException("No UserToken");
         }
      } else {
         throw new DunesServerException("No WorkflowToken");
      }
   }

   /**
    * The flag is set before the interrupt so the step loop sees the cancel even when interruption
    * is not currently allowed.
    */
   private void cancelWorkflow() {
      pendingCancel = true;
      interruptRunningThread();
   }

   @Override
   public void terminate() {
      // Acts only while the future is still running. A cancel leaves the interrupted flag false so
      // handleTokenExecution records the token as canceled; any other terminate marks it
      // interrupted so the token is left unfinished.
      if (null != future && !future.isDone()) {
         log.info("Interrupting thread executing workflow '"
               + (workflow != null ? workflow.getName() : null)
               + "' for wfExecution[" + workflowTokenId + "]");
         if (!pendingCancel) {
            setInterrupted();
         }
         future.cancel(true);
      }
   }

   @Override
   public void run() {
      // Errors from execution are logged and not rethrown, so the executor sees a normal
      // completion.
      final WorkflowToken token = loadWorkflowToken();
      try {
         doExecute(token);
      } catch (Throwable ex) {
         final String itemName = token.getCurrentItemDisplayName();
         log.warn("Error while executing workflow '"
               + token.getDisplayTitle() + "' item : " + itemName, ex);
         log.debug("Error while executing workflow '" + token.getDisplayTitle()
               + "'", ex);
      }
   }

   private WorkflowToken loadWorkflowToken() {
      WorkflowToken workflowToken = null;
      try {
         // Stops as soon as a token is found; the first attempt has no wait.
         for (int i = 0; workflowToken == null && i < LOAD_TOKEN_ATTEMPTS; i++) {
            if (i > 0) {
               waitBeforeLoadAttemp(i);
            }
            workflowToken = workflowFactory.getWorkflowTokenForId(workflowTokenId);
         }
         // A token that is never found comes back as null; doExecute logs and removes the handler
         // in that case.
         if (workflowToken == null) {
            return workflowToken;
         }
         // Reads the content so it is loaded before the token is unregistered from the factory.
         workflowToken.getWorkflowTokenContent();

         // A NotRegisteredException here is only logged at debug level, and the loaded token is
         // still returned.
         if (workflowFactory instanceof IObjectFactory) {
            ((IObjectFactory) workflowFactory).unregisterObject(workflowToken);
         }
      } catch (RemoteException e) {
         log.error("Can't load Workflow token for wfExecution[" + workflowTokenId + "]", e);
      } catch (DunesServerException e) {
         log.error("Can't load Workflow token for wfExecution[" + workflowTokenId + "]", e);
      } catch (NotRegisteredException e) {
         log.debug("Can't unredister Workflow token [" + workflowTokenId + "]: ", e);
      }
      return workflowToken;
   }

   private void waitBeforeLoadAttemp(int i) {
      try {
         log.debug("Unable to load workflow token: {} attempted: {}/{}",
               workflowTokenId, i + 1, LOAD_TOKEN_ATTEMPTS);
         // Waits i squared seconds: before attempt index 3 it sleeps 3 * 3 * 1000 = 9000 ms. An
         // interrupt ends the current wait early, is only logged, and clears the interrupt flag,
         // so the next attempt runs.
         Thread.sleep(i * i * 1000);
      } catch (InterruptedException e) {
         log.debug("Interrupted while loading workflow token [" + workflowTokenId + "]: ", e);
      }

   }

   private void init(WorkflowToken token) throws DunesServerException {
      try {
         // The factory must be connected before initUserName reads its user and before the
         // scripting object is built on it.
         connectFactory();
         initUserName();
         this.runningUserName = token.getRunningUserName();
         this.password = token.getRunningPassword();

         setStatus(Status.initialized);

         // Enters a Rhino context only when the thread has none; end() exits one only if a context
         // is current.
         if (Context.getCurrentContext() == null) {
            Context.enter();
         }

         mainScriptingObject = new MainScriptingObject(getVSOFactory(),
               scriptLogHandler, workflowTokenId, token.getAncestorTokenId(),
               2);
      } catch (Exception ex) {
         log.warn("Unable to initialize a workflow handler for wfExecution["
               + workflowTokenId + "]", ex);
         // Any failure is rethrown without its cause, and doExecute's inner catch marks the token
         // failed.
         throw new DunesServerException(
               "Unable to initialize a workflow handler");
      }
   }

   private void initUserName() {
      // Falls back to "Unknown" when the factory has no user.
      this.displayUserName = "Unknown";
      final VSOUser vsoUser = this.factory.getVSOUser();
      if (vsoUser != null) {
         this.displayUserName = vsoUser.getDisplayName();
      }
   }

   /**
    * Runs the whole execution on the calling thread; synchronized so two callers cannot execute
    * the same handler at once.
    */
   public synchronized void execute() {
      doExecute(loadWorkflowToken());
   }

   protected void doExecute(final WorkflowToken workflowToken) {
      if (metrics != null) {
         metrics.workflowStatistics().startResourceUsageTracking
               (workflowToken, Thread.currentThread());
      }

      if (null == workflowToken) {
         log.error(String.format(
               "Workflow engine failed to load workflow token: %s. Workflow execution request ignored!",
               workflowTokenId));
         removeHandler(false);
         return;
      }

      try {
         try {
            init(workflowToken);
            // Identifiers from the execution context win; the token's values only fill gaps.
            if (ancestorTokenId == null) {
               ancestorTokenId = workflowToken.getAncestorTokenId();
            }
            if (traceId == null && getVSOFactory() != null) {
               traceId = getVSOFactory().getLogTraceId(workflowTokenId);
            }
            // Binds token, trace id and ancestor to the current thread;
            // WorkflowExecutionContext.exit in the finally block undoes it.
            WorkflowExecutionContext
                  .enter(workflowToken, traceId, ancestorTokenId);
            if (resumed) {
               writeLogMessage(
                     WorkflowEngineLogAction.WorkflowExecutionResumed,
                     workflowToken.getId(),
                     createMessage(workflowToken, LOCALIZATOR.getResourceString(
                           "WORKFLOW_EXECUTION_RESUMED",
                           workflowToken.getName()),
                           null));
               log.info("Resuming workflow '{}' ({})...", workflowToken.getTitle(),
                     workflowToken.getId());
            } else {
               writeLogMessage(
                     WorkflowEngineLogAction.WorkflowExecutionStarted,
                     workflowToken.getId(),
                     createMessage(workflowToken, LOCALIZATOR.getResourceString(
                           "WORKFLOW_EXECUTION_STARTED",
                           workflowToken.getName()),
                           null));
               log.info("Starting workflow '{}' ({})...", workflowToken.getTitle(),
                     workflowToken.getId());
            }
            // The whole token execution runs inside a read access-rights scope on the factory.
            final AccessRights rights =
                  new AccessRights("read_access_rights_for_server_object");
            rights.setRights(String.valueOf('r'));
            final AccessRightsTemplate template =
                  new AccessRightsTemplate(factory);
            template.executeWithAccessRights(new AccessRightsCallback<Object>() {
               @Override
               public Object execute(IVSOFactoryClient factory) throws Exception {
                  handleTokenExecution(workflowToken);
                  return null;
               }
            }, rights);
         } catch (Throwable ex) {
            log.warn("Error in execution of workflow '" + workflowToken.getTitle()
                  + " for wfExecution[" + workflowTokenId + "]", ex);
            status = Status.failed;
            workflowToken.setGlobalState("failed");
            workflowToken.setCurrentItemState("failed");
            if (null == workflowToken.getStartDate()) {
               workflowToken.setStartDate(new Date());
            }
            workflowToken.setEndDate(new Date());
            workflowToken.refreshUpdatedTime();
            updateWorkflowTokenState(workflowToken);
            String longDescription = null;
            // Only these two exception types contribute their message to the failure log entry.
            if ((ex instanceof DunesServerException)
                  || (ex instanceof ScriptExecutionException)) {
               longDescription = ex.getMessage();
            }
            writeLogMessage(WorkflowEngineLogAction.WorkflowExecutionFailed,
                  workflowTokenId,
                  createMessage(workflowToken, null, longDescription));
            fireNotification(workflowToken);
         }
      } catch (Throwable ex) {
         log.error("Outer catch error", ex);
      } finally {
         // Any failure, whether from this catch or from handleWorkflowTokenEnded inside the loop,
         // triggers the stack dump before cleanup.
         if ("failed".equalsIgnoreCase(workflowToken.getGlobalState())) {
            dumpExecutionStack(workflowToken);
         }
         // end() runs before leaving the thread-bound execution context, so log entries written
         // during cleanup still see it.
         end();
         log.info("End of workflow '{}' ({}), state: {}", workflowToken.getTitle(),
               workflowToken.getId(), workflowToken.getGlobalState());
         WorkflowExecutionContext.exit();
         if (metrics != null) {
            metrics.workflowStatistics().endResourceUsageTracking
                  (workflowToken, Thread.currentThread());
         }
      }
   }

   /**
    * Writes the dump to the token's script log and to the scripting log; any error while building
    * it is only logged.
    */
   private void dumpExecutionStack(WorkflowToken workflowToken) {
      try {
         final String wfExecStackDump = buildExecutionStackDump(workflowToken);
         LogHelper.doLog(workflowToken.getId(), wfExecStackDump, 2);
         scriptingLog.error(wfExecStackDump);
      } catch (Throwable e) {
         log.error("Unable to prepare workflow execution stack dump: ", e);
      }
   }

   private String buildExecutionStackDump(final WorkflowToken workflowToken)
         throws RemoteException, DunesServerException {
      final StringBuilder execDump = new StringBuilder();

      final WorkflowTokenContent tokenContent =
            factory.getWorkflowTokenContent(workflowToken);
      final ExceptionContext exceptCtx = tokenContent.getExceptionContext();
      final List<WorkflowTokenAttributeStack> attrStack =
            exceptCtx.getAttributeStacks();
      final String wfStack = exceptCtx.getWorkflowIdStack();
      // Ids from the exception context's workflow stack line up by index with the attribute
      // stacks.
      final IdStack wfIdStack = new IdStack(wfStack);
      final List<String> wfIds = wfIdStack.getStackAsIdList();

      // The header names the workflow whose id is last on the stack and the element that raised
      // the exception, followed by the token's state, business state and exception text.
      execDump.append("Workfow execution stack:\n***").append("\n");
      // include the last item, workflowToken.getExceptionElementName()
      if (wfIds.size() > 0) {
         execDump.append("item: '").append(tryToLoadWorkflow(wfIds.get(wfIds.size() - 1)).getName())
         .append("/").append(workflowToken.getExceptionElementName());
      }
      execDump.append("', state: '").append(workflowToken.getGlobalState());
      execDump.append("', business state: '").append(workflowToken.getBusinessState());
      execDump.append("', exception: '").append(workflowToken.getException()).append("'\n");

      String indent = "";
      // Indentation grows by two more spaces per level: the workflow lines are prefixed with "",
      // "--", "  ----" for levels 0, 1, 2, and the attribute lines below them with "", "  ", "
      // ".
      for (int i = 0; i < attrStack.size(); i++) {
         final WorkflowTokenAttributeStack tokenAttrStack = attrStack.get(i);
         final String wfId = wfIds.get(i);
         final Workflow wf = tryToLoadWorkflow(wfId);
         final String wfName = wf != null ? wf.getName() : "";
         final String newIndent = calcIndent(i);
         execDump.append(String.format("%sworkflow: '%s' (%s) \n", indent + newIndent.replaceAll(" ", "-"), wfName, wfId));
         indent = indent + newIndent;
         final Collection<WorkflowTokenAttribute> tokenAttributes =
               tokenAttrStack.getWorkflowAttributes();
         boolean hasInputs = false;
         boolean hasOutputs = false;
         boolean hasAttributes = false;
         // Each attribute is classified against the workflow's declared parameters; the three
         // flags add "no inputs", "no outputs" or "no attributes" lines when a kind is absent.
         for (final WorkflowTokenAttribute tokenAttr : tokenAttributes) {
            final String attrbType = getAttributeType(tokenAttr.getName(), wf);
            if (!hasInputs && INPUT_LBL.equals(attrbType)) {
               hasInputs = true;
            }
            if (!hasOutputs && OUTPUT_LBL.equals(attrbType)) {
               hasOutputs = true;
            }
            if (!hasAttributes && ATTRIBUTE_LBL.equals(attrbType)) {
               hasAttributes = true;
            }
            execDump.append(String.format("%s|  '%s': name=%s type=%s value=%s\n", indent,
                  attrbType, tokenAttr.getName(), tokenAttr.getType(), tokenAttr.getStringValue()));
         }
         if (!hasInputs) {
            execDump.append(indent + "|  '" + "no inputs" + "'\n");
         }
         if (!hasOutputs) {
            execDump.append(indent + "|  '" + "no outputs" + "'\n");
         }
         if (!hasAttributes) {
            execDump.append(indent + "|  '" + "no attributes" + "'\n");
         }
      }
      execDump.append("*** End of execution stack.").append("\n");
      return execDump.toString();
   }

   /**
    * Two spaces per level: calcIndent(3) returns six spaces.
    */
   private String calcIndent(int iteration) {
      final StringBuilder indent = new StringBuilder();
      for (int i = 0; i < iteration; i++) {
         indent.append("  ");
      }
      return indent.toString();
   }

   /**
    * Returns null on any failure so the dump can still print the level with an empty name.
    */
   private Workflow tryToLoadWorkflow(final String wfId) {
      try {
         return loadWorkflowWithContent(wfId, true);
      } catch (Throwable ex) {
         log.error("Unable to load workflow with content for wf id: " + wfId, ex);
         return null;
      }
   }

   private String getAttributeType(String name, final Workflow wf) {
      // Matching ignores case and checks inputs before outputs, so a name declared as both is
      // reported as input; any other name is an attribute. A null workflow or empty name gives "",
      // which sets none of the flags in the dump.
      if ((wf != null) && (!StringUtils.isEmpty(name))) {
         for (final ScriptModuleParameter param : wf.getParameters()) {
            if (param.getName().equalsIgnoreCase(name)) {
               return INPUT_LBL;
            }
         }
         for (final ScriptModuleParameter param : wf.getOutParameters()) {
            if (param.getName().equalsIgnoreCase(name)) {
               return OUTPUT_LBL;
            }
         }
         return ATTRIBUTE_LBL;
      }

      return "";
   }

   /**
    * Copies name, type and value of each token attribute into an execution attribute, in iteration
    * order.
    */
   private Collection<ExecutionWorkflowTokenAttribute> toExecutionAttributes(final Collection<WorkflowTokenAttribute> workflowTokenAttributes) {
      final ArrayList<ExecutionWorkflowTokenAttribute> result = new ArrayList<ExecutionWorkflowTokenAttribute>();
      for (final WorkflowTokenAttribute wta : workflowTokenAttributes) {
         result.add(new ExecutionWorkflowTokenAttribute(wta.getName(),
               wta.getType(), wta.getValue()));
      }
      return result;
   }

   private void handleTokenExecution(WorkflowToken workflowToken)
         throws RemoteException, DunesServerException,
         ScriptExecutionException, InterruptedException {
      setStatus(Status.active);
      // Finished tokens are never run again; the method returns before any final-state handling.
      if (workflowToken.isFinishedState()) {
         log.error(
               "Workflow token already terminated, unable to re-activate it for wfExecution["
                     + workflowTokenId + "]");
         return;
      }
      // A cancel or wait state recorded before this point skips execution and goes straight to the
      // final-state checks below.
      if (isNotCanceledNorWaiting()) {
         final IdStack wfExecutionStack =
               new IdStack(workflowToken.getWfExecutionStack());
         // switch to root workflow and current attribute context
         if (log.isDebugEnabled()) {
            log.debug("--CurrentStack: (" + workflowToken.getId() + ")");
            WorkflowDisplayer.displayWorkflowTokenAttributes(log,
                  workflowToken.getCurrentAttributeStack());
         }
         // Builds the cache layers from the persisted execution stack so a resumed nested
         // execution starts with the number of layers the step loop expects.
         initCache(wfExecutionStack);
         workflow = loadWorkflowWithContent(wfExecutionStack.getLastStackId(), false);
         final Collection<ParameterValidationProblem> problems =
               validateWorkflowParameters(workflowToken);
         // On validation failure the token is ended as failed, one failure entry is logged per
         // problem, and the method returns; the end date is set, so the final-state block is never
         // reached.
         if (null != problems && problems.size() > 0) {
            log.warn("Workflow '" + workflow.getName()
                  + "' has parameter(s) validation error(s) for wfExecution["
                  + workflowTokenId + "]");
            workflowToken.setException("Validation error", null);
            handleWorkflowTokenEnded(workflowToken, "failed");
            // create a log entry for each parameter with a validation error
            for (final ParameterValidationProblem problem : problems) {
               writeLogMessage(
                     WorkflowEngineLogAction.WorkflowExecutionFailed,
                     workflowToken.getId(),
                     createMessage(
                           workflowToken,
                           LOCALIZATOR.getResourceString(
                                 "PARAMETER_VALIDATION_FAILED",
                                 problem.getParameterName(),
                                 problem.getComplexDescription()), null));
               log.warn("--Validation error for param '"
                     + problem.getParameterName()
                     + "' : '" + problem.getComplexDescription() + "'");
            }
            return;
         }
         try {
            executeToken(workflowToken);
         } catch (ScriptInterruptedException ex) {
            log.info("Workflow '" + workflowToken.getTitle()
                  + "' has been interrupted by scripting for wfExecution["
                  + workflowTokenId + "]");
            // Clears the thread's interrupt flag so the cleanup and persistence that follow are
            // not interrupted. If the interrupt was not a shutdown, it came from a cancel and the
            // run is marked canceled.
            Thread.interrupted(); // use static method to clear interrupt flag
            if (!isInterrupted()) {
               markAsCanceled();
            }
         }
      }

      // Only tokens not already ended by the step loop get a final state here. Failure is checked
      // first, then normal completion, then cancel; a shutdown interrupt or a wait leaves the
      // token unfinished so it can be resumed.
      if (workflowToken.getEndDate() == null) {
         if (isFailed()) {
            markTokenAsFinished(workflowToken, "failed",
                  WorkflowEngineLogAction.WorkflowExecutionFailed,
                  workflowToken.getException());
         } else if (isNotCanceledNorWaiting() && !isInterrupted()) {
            markTokenAsFinished(workflowToken, "completed",
                  WorkflowEngineLogAction.WorkflowExecutionFinished,
                  LOCALIZATOR.getResourceString(
                        "WORKFLOW_EXECUTION_FINISHED",
                        workflowToken.getName()));
         } else if (isCanceled()) {
            setStatus(Status.canceled);
            markTokenAsFinished(workflowToken, "canceled",
                  WorkflowEngineLogAction.WorkflowExecutionCanceled,
                  LOCALIZATOR.getResourceString(
                        "WORKFLOW_EXECUTION_CANCELED",
                        workflowToken.getName()));
         }
      }
   }

   private boolean isFailed() {
      return getStatus() == Status.failed;
   }

   /**
    * Reports the shutdown flag set by terminate or markAsInterrupted.
    */
   public boolean shouldInterrupt() {
      return isInterrupted();
   }

   /**
    * Synchronized accessors around the volatile flag; setInterrupted is the only writer.
    */
   public synchronized boolean isInterrupted() {
      return interrupted;
   }

   private synchronized void setInterrupted() {
      this.interrupted = true;
   }

   /**
    * True as soon as a cancel is requested, before the step loop has set the canceled status.
    */
   private boolean isCanceled() {
      // if cancellation is requests => cancelling
      return pendingCancel || getStatus() == Status.canceled;
   }

   private void executeToken(WorkflowToken workflowToken)
         throws ScriptExecutionException, InterruptedException,
         DunesServerException, RemoteException {
      final IUserToken userToken = getUserToken();
      // The workflow could not be loaded for this user, so the token is ended as failed; the step
      // loop that follows then stops because the token is finished.
      if (workflow == null) {
         final String errorMsg =
               "User '" + userToken.getPrincipal()
                     + "' doesn't have rights to view the workflow";
         log.warn(errorMsg);
         workflowToken.setException(errorMsg, null);
         handleWorkflowTokenEnded(workflowToken, "failed");
      }

      ActivityResult activityResult = null;
      // handle Waiting state
      if (workflowToken.isWaiting()) {
         activityResult = handleResumeWaitingOnSignal(workflowToken);
      }
      // execute workflow
      activityResult = handleWorkflowTokenNextStep(workflowToken, activityResult);
      // Each step returns the result of the item it ran, and a null result ends the loop
      // (finished, waiting, canceled, failed or interrupted).
      while (null != activityResult) {
         activityResult = handleWorkflowTokenNextStep(workflowToken, activityResult);
      }
      // check execution end and cache state
      if (isCompleted() && !isCanceled() && objectCacheStack.size() != 1) {
         log.warn(String.format(
               "*** Workflow handler cache have unexpected size at the end of execution of '%s': %d",
               workflow.getName(), objectCacheStack.size()));
      }
   }

   private ActivityResult handleWorkflowTokenNextStep(final WorkflowToken token,
         final ActivityResult result) {
      try {
         // Checks that stop the loop come first: cancel, finished token, then a runner result
         // asking to wait or suspend.
         if (isCanceled()) {
            setStatus(Status.canceled);
            return null;
         }
         if (token.isFinishedState()) {
            log.error("Workflow token already terminated, unable to re-activate it for wfExecution["
                  + workflowTokenId + "]");
            return null;
         }
         if ((null != result) && result.isWaitingState()) {
            markTokenAsWaitingOrSupended(token, result.getActivityStatus());
            return null;
         }
         // special case for callWorkflow
         if (result instanceof CallWorkflowResult) {
            pushWorkflowTokenStack(((CallWorkflowResult) result).getExecutionContext(),
                  token);
         }
         Workflow currentWorkflow = getCurrentWorkflow(token);
         WorkflowItem currentItem = getCurrentWorkflowItem(token);
         if (null == currentItem) {
            log.debug("Can find currentItem for tokenId["
                  + token.getId() + ","
                  + token.getCurrentItemName() + ","
                  + token.getItemNameStack() + "]");
         }

         // Handle the result of the current item execution if any.
         if (result != null
               && !(TransitionType.end.equals(result.getResultTransition()))) {
            if (TransitionType.exceptionInLoopInitializer.equals(result.getResultTransition())
                  || TransitionType.exception.equals(result.getResultTransition())) {
               // Error transition is caught by this item or by system
               // exception handling, this workflow or a parent workflow.
               if (currentItem != null
                     && isSystemExceptionHandlingEnabled(currentItem, token)) {
                  systemExceptionHandler.handleException(token,
                        currentItem.getName(),
                        result.getException());
               } else if (currentItem != null
                     && currentItem.isExceptionCatched(result.getResultTransition())) {
                  token.setException(null, null);
                  setStatus(Status.active); // to be sure we reset the status (in wait it is not the case)
               } else if (hasDefaultErrorHandlerEnabled(currentItem, token,
                     currentWorkflow)) {
                  setStatus(Status.active);
                  token.setException(null, null);
                  token.setInDefaultErrorHandler(true);
               } else {
                  // Nothing catches the exception-> end the top Workflow
                  // or go to the top Workflow the failure handler.
                  return processException(token, currentWorkflow, currentItem,
                        result);
               }
            } else if (TransitionType.resumeFromException.equals(result.getResultTransition())) {
               currentItem = ErrorWorkflowInput
                     .createStandartWorkflowInput(token.getCurrentAttributeStack());
            } else if (TransitionType.failFromException.equals(result.getResultTransition())) {
               // Marks the failure so isSystemExceptionHandlingEnabled returns false and the
               // exception is not offered to the user again while it propagates.
               token.setFailFromException(true);
               if (currentItem != null && currentItem.isExceptionCatched()) {
                  // Item or any of the parent items catch the exception so that the workflow could continue
                  setStatus(Status.active);
               } else if (hasDefaultErrorHandlerEnabled(currentItem, token,
                     currentWorkflow)) {
                  // Treat as an exception which has just been thrown, i.e. continue to the default error handler.
                  setStatus(Status.active);
                  token.setInDefaultErrorHandler(true);
               } else {
                  // Nothing catches the exception - end Workflow or return to the top level error handler.
                  // The failFromException logic will be done, if necessary, in the processException function.
                  return processException(token, currentWorkflow, currentItem,
                        result);
               }
            }
         } else if (null != result &&
               TransitionType.end.equals(result.getResultTransition())) {
            if (token.isInSubWorkflow()) {
               ActivityResult innerResult = new ActivityResult();
               innerResult.setResultTransition(TransitionType.normal);
               innerResult.setResultAttributes(toExecutionAttributes(popTokenStack(token)));
               final WorkflowItem newItem = getCurrentWorkflowItem(token);
               return requestElementResume(innerResult, token, newItem);
            } else {
               handleWorkflowTokenEnded(token, "completed");
               return null;
            }
         }
         // Check for the state again. There are several places where the state
         // can be changed to failed in the code above
         if (isFailed() || isInterrupted()) {
            return null;
         }

         // Out bindings and the transition are recorded and the token persisted before the next
         // item is chosen.
         populateTokenStateFromResult(token, currentItem, result);
         checkpointWorkflowToken(token);

         // Without a result, a transition stored on the token is reused; this happens on a retry
         // that returns to the last executed item.
         TransitionType transitionType = TransitionType.normal;
         if (result != null) {
            transitionType = result.getResultTransition();
         } else if (token.getTransitionType() != null) {
            // Happens when retry which need to return to the last executed item is used.
            // In this case there is no execution result as the item was not executed,
            // but a transition type is in the token.
            transitionType = token.getTransitionType();
         }
         final WorkflowItem nextElement = getNextWorkflowItem(token, transitionType);

         updateSystemErrorHandlerState(token, currentWorkflow, currentItem,
               transitionType, nextElement);

         // Example: an execution stack of 3 workflows expects (3 - 1) * 2 + 1 = 5 layers; a
         // different count is only logged.
         if(objectCacheStack.size() != calculateExpectedCacheLevels(token.getExecutionStack())) {
            log.warn(String.format("*** Workflow handler object cache has become unsynchronized: %s/%s", currentWorkflow.getName(), currentItem.getDisplayName()));
         }

         if (null != nextElement) {
            return requestElementExecution(token, nextElement);
         } else {
            // An item with no link for this transition ends the token as failed.
            token.setException("Invalid workflow schema, workflow activity doesn't have transition defined. Last item:["
                  + currentItem.getDisplayName() + "]", ExceptionContext.create(token));
            handleWorkflowTokenEnded(token, "failed");
            return null;
         }
      } catch (Exception e) {
         log.error(
               "Unexpected error while treating workflow transition for wfExecution["
                     + workflowTokenId + "]",
               e);
         token.setException(e.getMessage(), ExceptionContext.create(token));
         handleWorkflowTokenEnded(token, "failed");
         return null;
      }
   }

   private void updateSystemErrorHandlerState(WorkflowToken token,
         Workflow currentWorkflow, WorkflowItem currentItem,
         TransitionType transitionType, WorkflowItem nextElement)
         throws RemoteException, DunesServerException {
      // Since && binds tighter than ||, the first case needs both an exception-type transition and
      // a catch on the current item. In each case the exception is considered handled, so the
      // fail-from-exception marker is cleared.
      if ((TransitionType.exception.equals(transitionType) || TransitionType.exceptionInLoopInitializer
            .equals(transitionType))
            && currentItem.isExceptionCatched(transitionType)
            || (TransitionType.failFromException.equals(transitionType) && isDefaultErrorHandler(
                  nextElement, currentWorkflow))
            || (TransitionType.exception.equals(transitionType) && currentItem instanceof WorkflowItemEnd)
            || (TransitionType.exception.equals(transitionType) && isDefaultErrorHandler(
                  nextElement, currentWorkflow))) {
         token.setFailFromException(false);
      }
   }

   private boolean isDefaultErrorHandler(WorkflowItem nextElement,
         Workflow currentWorkflow) throws RemoteException,
         DunesServerException {
      // Matches the next item by name against the workflow's configured default error handler
      // item.
      return nextElement != null && nextElement.getName()
            .equals(currentWorkflow.getDefaultErrorHandlerItemName());
   }

   private boolean hasDefaultErrorHandlerEnabled(WorkflowItem currentItem,
         WorkflowToken token, Workflow currentWorkflow) {
      // End items never enter the default error handler, and a workflow already in its handler
      // cannot enter it again; popTokenStack clears that flag when a nested workflow returns.
      if (currentItem instanceof WorkflowItemEnd) {
         return false;
      }
      return currentWorkflow.getDefaultErrorHandlerItemName() != null
            && !token.isInDefaultErrorHandler();
   }

   /**
    * One layer for the bottom workflow and two for each workflow above it: a stack of 1 gives 1, a
    * stack of 2 gives 3.
    */
   private int calculateExpectedCacheLevels(IdStack executionStack) {
      // 1. a level for each workflow item, including workflow item activities
      // (Each workflow adds 2 levels to the object cache level)
      // 2. a level for the root workflow.
      return (executionStack.getElementCount() - 1) * 2 + 1;
   }

   /**
    * Resumes the execution on the current element.
    *
    * @param <T>         the current workflow element type
    * @param innerResult the result from the previous step
    * @param token       the token
    * @param item        the current item
    * @return execution result
    */
   private <T extends WorkflowItem> ActivityResult requestElementResume(ActivityResult innerResult, final WorkflowToken token,
         final T item) {
      // The thread may be interrupted by a cancel only inside this try block.
      allowThreadInterruptions();
      try {
         if (isCanceled()) {
            setStatus(Status.canceled);
            return null;
         }
         ActivityResult resumeResult = null;
         @SuppressWarnings("unchecked")
         final AbstractWorkflowItemRunner<T> currentItemRunner = (AbstractWorkflowItemRunner<T>) activityRunnerRegistry.runnerFor(item.getClass());
         if (currentItemRunner != null) {
            final Collection<ExecutionWorkflowTokenAttribute> outputs = WorkflowTokenStackHelper.createOutputVariables(item, token.getCurrentAttributeStack());
            resumeResult = currentItemRunner.resume(innerResult, createActivityContext(token.isInSubWorkflow()), token, item, outputs);
         }
         // A missing result becomes an exception transition so the next step handles it as an item
         // error.
         if (null != resumeResult) {
            return resumeResult;
         } else {
            return new ActivityResult(TransitionType.exception,
                  new RuntimeException("Internal error: Workflow item runner didn't return valid result"), ExceptionContext.create(token, item));
         }
      } finally {
         disallowThreadInterruptions();
      }
   }

   private ActivityContext createActivityContext(boolean inSubWorkflow) {
      // The handler itself is passed to runners, so they can use its cache and token methods.
      return new ActivityContext(this, scriptLogHandler, executionContext, getVSOFactory(), inSubWorkflow);
   }

   private WorkflowItem getCurrentWorkflowItem(WorkflowToken token)
         throws RemoteException, DunesServerException {
      String workflowId = token.getCurrentWfExecution();
      Workflow currentWorkflow = this.workflow;
      // Reuses the already loaded workflow when it is the current one; otherwise loads the current
      // workflow with its items. Returns null when no item has the current name.
      if (!this.workflow.getId().equals(workflowId)) {
         currentWorkflow = loadWorkflowWithContent(workflowId, true);
      }

      String currItemName = token.getCurrentItemName();
      return currentWorkflow.findItemWithName(currItemName);
   }

   private Workflow loadWorkflowWithContent(String workflowId, boolean loadItems)
         throws RemoteException, DunesServerException {
      Workflow currentWorkflow =
            workflowFactory.getWorkflowForId(workflowId);
      // Item list loading is optional; content is always loaded, and the workflow is then
      // unregistered from the factory, with failure only logged.
      if (loadItems) {
         currentWorkflow.getWorkflowItems();
      }
      currentWorkflow.loadContent();
      try {
         workflowFactory.unregisterObject(currentWorkflow);
      } catch (NotRegisteredException e) {
         log.debug("Unable to unregister workflow", e);
      }
      return currentWorkflow;
   }

   private WorkflowItem getNextWorkflowItem(WorkflowToken token, TransitionType type)
         throws RemoteException, DunesServerException {
      String currItemName = token.getCurrentItemName();
      Workflow currentWorkflow = getCurrentWorkflow(token);
      // The marker pushed by pushWorkflowTokenStack means a called workflow has not started yet,
      // so execution begins at its root item.
      if (currItemName.equals("__item-undefined__")) {
         currItemName = currentWorkflow.getRootItemName();
         return currentWorkflow.findItemWithName(currItemName);
      } else if ((TransitionType.exception.equals(type)
            || TransitionType.exceptionInLoopInitializer.equals(type))
            && isSystemExceptionHandlingEnabled(null, token)) {
         return systemExceptionHandler.popNextWorkflowItem();
      } else if (TransitionType.resumeFromException.equals(type)
            && isSystemExceptionHandlingEnabled(null, token)) {
         return systemExceptionHandler.popNextWorkflowItem();
      } else {
         WorkflowItem currentItem = currentWorkflow.findItemWithName(currItemName);
         // An item missing from the workflow throws, which handleWorkflowTokenNextStep turns into
         // a failed token.
         if (currentItem == null) {
            throw new IllegalStateException(
                  "Inconsistency in workflow token, the stack current item is '" + currItemName
                        + "' and this item does not exist in the workflow '" + currentWorkflow.getName()
                        + "' anymore");
         }
         return currentItem.findItemFor(type);
      }
   }

   protected Workflow getCurrentWorkflow(WorkflowToken token)
         throws RemoteException, DunesServerException {
      final String workflowId = token.getCurrentWfExecution();
      Workflow currentWorkflow = this.workflow;
      // Unlike getCurrentWorkflowItem, this also copes with the handler's workflow not being
      // loaded yet.
      if (this.workflow == null || !this.workflow.getId().equals(workflowId)) {
         currentWorkflow = loadWorkflowWithContent(workflowId, true);
      }
      return currentWorkflow;
   }

   /**
    * The status string comes from the runner result and is written to both item and global state.
    * "suspended" logs a suspended message and any other value a paused one; the waiting status set
    * last makes end() keep the session and the handler registration.
    */
   protected void markTokenAsWaitingOrSupended(WorkflowToken token, String status) {
      token.setCurrentItemState(status);
      token.setGlobalState(status);
      token.refreshUpdatedTime();
      checkpointWorkflowToken(token);
      fireNotification(token);
      if (status.equals("suspended")) {
         writeLogMessage(
               WorkflowEngineLogAction.WorkflowExecutionPaused,
               token.getId(),
               createMessage(
                     token,
                     null,
                     LOCALIZATOR.getResourceString(
                           "WORKFLOW_EXECUTION_SUSPENDED",
                           token.getName())));
      } else {
         writeLogMessage(
               WorkflowEngineLogAction.WorkflowExecutionPaused,
               token.getId(),
               createMessage(
                     token,
                     null,
                     LOCALIZATOR.getResourceString("WORKFLOW_EXECUTION_PAUSED",
                           token.getName())));
      }
      setStatus(Status.waiting);
   }

   /**
    * Pushes the called workflow's attributes, id and three start markers onto the token's parallel
    * stacks, plus one cache layer. With the layer executeItem already pushed for the calling item,
    * that gives the two layers per nested workflow that calculateExpectedCacheLevels counts.
    */
   private void pushWorkflowTokenStack(IExecutionContext context,
         WorkflowToken token) throws RemoteException, DunesServerException {
      final Workflow currWorkflow = loadWorkflowWithContent(context.getWorkflowId(), false);
      final Collection<WorkflowTokenAttribute> tokenAttributes =
            WorkflowTokenStackHelper.createWorkflowTokenAttributes(currWorkflow,
                  context.getArguments());
      token.pushAttributesInStack(tokenAttributes);
      token.pushExecutionWf(currWorkflow.getId());
      token.pushItemName("__item-undefined__");
      token.pushItemStackForDisplay("__item-undefined__");
      token.pushItemDisplayName("__item-undefined__");
      pushCache(new WorkflowCache());
   }

   private void popWorkflowTokenStackAfterException(Workflow prefWorkflow, WorkflowToken token,
         ActivityResult result) throws RemoteException, DunesServerException {
      // Only a plain exception transition counts as failure; any other transition reaching here
      // (fail-from-exception) ends the top level as completed.
      boolean failed = TransitionType.exception.equals(result.getResultTransition());
      if (!token.isInSubWorkflow()) {
         handleWorkflowTokenEnded(token, failed ? "failed" : "completed");
      } else {
         // In a nested workflow one level is popped, and the calling item then receives outputs: a
         // foreach item gets its bound current attributes as the result attributes, while any
         // other item has its out bindings applied from the popped attributes into a fresh cache.
         final Collection<WorkflowTokenAttribute> previousAttributes = popTokenStack(token);
         final WorkflowCache innerWorkflowCache = new WorkflowCache();
         final WorkflowItem item = getCurrentWorkflowItem(token);
         if (null == item) {
            throw new IllegalStateException("Workflow " + token.getCurrentWfExecution()
                  + " has no element with id : " + token.getCurrentItemName());
         }
         if (item instanceof WorkflowItemForeach) {
            result.setResultAttributes(WorkflowTokenStackHelper.filterByBindings(
                  token.getCurrentAttributeStack(), item.getOutBinding()));
         } else {
            WorkflowTokenStackHelper.populateOutBindings(item, previousAttributes, innerWorkflowCache,
                  token, this);
         }
         // Stores the content as XML before the calling item is marked running again.
         token.getWorkflowTokenContent().storeAsXml();
         token.setCurrentItemState("running");
      }
   }

   private Collection<WorkflowTokenAttribute> popTokenStack(WorkflowToken token)
         throws RemoteException, DunesServerException {
      // Pops the same five stacks pushWorkflowTokenStack pushed, in the same order, then one cache
      // layer.
      final Collection<WorkflowTokenAttribute> previousAttributes = token.popAttributesFromStack();
      token.popExecutionWf();
      token.popItemName();
      token.popItemStackForDisplay();
      token.popItemDisplayName();

      //Whenever a workflow returns it cannot be in the default error handler
      token.setInDefaultErrorHandler(false);

      // The calling item must still exist in its workflow after popping; otherwise an
      // IllegalStateException is thrown.
      final WorkflowItem item = getCurrentWorkflowItem(token);
      if (null == item) {
         throw new IllegalStateException("Workflow " + token.getCurrentWfExecution()
               + " has no element with id : " + token.getCurrentItemName());
      }
      popCache();
      return previousAttributes;
   }

   /**
    * Unlike handleWorkflowTokenEnded, saves only the token without content or retries and leaves
    * the handler status untouched; it is used after the step loop has stopped.
    */
   private void markTokenAsFinished(WorkflowToken token, String state,
         WorkflowEngineLogAction logAction, String eventMessage) {
      token.setGlobalState(state);
      token.setCurrentItemState(state);
      token.setEndDate(new Date());
      token.refreshUpdatedTime();
      updateWorkflowTokenState(token);
      writeLogMessage(logAction, token.getId(),
            createMessage(token, null, eventMessage));
      fireNotification(token);
   }

   /**
    * Ends the token from inside the step loop: checkpoints it with its content, sets the matching
    * handler status and logs a failed entry (with the token's exception) or a finished entry.
    */
   private void handleWorkflowTokenEnded(final WorkflowToken token, final String state) {
      token.setGlobalState(state);
      token.setCurrentItemState(state);
      token.setEndDate(new Date());
      token.refreshUpdatedTime();
      checkpointWorkflowToken(token);
      if ("failed".equals(state)) {
         setStatus(Status.failed);
         writeLogMessage(WorkflowEngineLogAction.WorkflowExecutionFailed,
               token.getId(),
               createMessage(
                     token,
                     LOCALIZATOR.getResourceString(
                           "WORKFLOW_EXECUTION_FAILED",
                           token.getName()),
                     token.getException()));
      } else {
         setStatus(Status.completed);
         writeLogMessage(
               WorkflowEngineLogAction.WorkflowExecutionFinished,
               token.getId(),
               createMessage(token, LOCALIZATOR.getResourceString(
                     "WORKFLOW_EXECUTION_FINISHED", token.getName()), null));
      }
      fireNotification(token);
   }

   private ActivityResult requestElementExecution(WorkflowToken workflowToken, WorkflowItem item) {
      // Interruption is allowed from here until the finally block; any exception, including one
      // raised by an interrupt, becomes an exception-transition result instead of propagating.
      allowThreadInterruptions();
      try {
         if (isCanceled()) {
            setStatus(Status.canceled);
            return null;
         }
         // Business state changes for the item are applied and logged before it runs.
         String businessState = BusinessStateHelper
               .performBusinessStateChangeOperations(this, workflowToken, item);
         if (businessState != null) {
            writeLogMessage(
                  WorkflowEngineLogAction.WorkflowExecutionBusinessStatusChanged,
                  workflowToken.getId(),
                  createMessage(workflowToken, null, businessState));
            updateWorkflowTokenState(workflowToken);
         }
         return executeItem(workflowToken, item);
      } catch (Exception t) {
         return new ActivityResult(TransitionType.exception, t, ExceptionContext.create(workflowToken));
      } finally {
         disallowThreadInterruptions();
      }
   }

   @SuppressWarnings("unchecked")
   protected ActivityResult executeItem(final WorkflowToken workflowToken, WorkflowItem item) throws Exception {
      // The display item is persisted separately before the in-memory token fields and the
      // notification are updated.
      updateWorkflowTokenDisplayItem(workflowToken, item.getName());

      workflowToken.setCurrentItemName(item.getName());
      workflowToken.setCurrentItemStackForDisplay(item.getName());
      workflowToken.setCurrentItemDisplayName(item.getDisplayName());
      workflowToken.setGlobalState("running");
      workflowToken.setCurrentItemState("running");
      workflowToken.refreshUpdatedTime();
      fireNotification(workflowToken);

      final AbstractWorkflowItemRunner<WorkflowItem> currentItemRunner = (AbstractWorkflowItemRunner<WorkflowItem>) activityRunnerRegistry
            .runnerFor(item.getClass());
      final Collection<WorkflowTokenAttribute> attrList = WorkflowTokenStackHelper.getCurrentAttributes(workflowToken);

      ActivityResult result;
      if (null != currentItemRunner) {
         // A new layer is pushed for the item, and pushCache returns the layer below it, which is
         // the cache its input bindings are read from. populateTokenStateFromResult or
         // processException later removes the new layer.
         final WorkflowCache workflowCache = pushCache(new WorkflowCache());
         final Collection<ExecutionWorkflowTokenAttribute> inputs = WorkflowTokenStackHelper
               .populateInputBinding(item, attrList, workflowCache, this);
         final Collection<ExecutionWorkflowTokenAttribute> outputs = WorkflowTokenStackHelper
               .createOutputVariables(item, attrList);
         inputs.addAll(WorkflowTokenStackHelper
               .populateTokenScopeInputs(attrList, workflowCache, this));
         result = currentItemRunner.execute(createActivityContext(workflowToken.isInSubWorkflow()), workflowToken, item, inputs, outputs);
      } else if (item instanceof WorkflowItemEnd) {
         // Special case end
         final WorkflowItemEnd itemEnd = (WorkflowItemEnd) item;
         // if error end, generate a error or not
         if (itemEnd.getEndMode() == 1) {
            final String exToThrow = retrieveExceptionToThrow(itemEnd, attrList);
            if (exToThrow != null) {
               result = new ActivityResult(TransitionType.exception, new RuntimeException(
                     exToThrow), ExceptionContext.create(workflowToken, item));
            } else {
               result = new ActivityResult(TransitionType.exception, null, ExceptionContext.create(workflowToken, item));
            }
         } else {
            result = new ActivityResult(TransitionType.end, null, null);
         }
      } else {
         // An item with no runner that is not an end item yields an exception transition naming
         // its class.
         log.warn("WorkflowItem ('" + item.getClass().getName()
               + "') is not managed yet for wfExecution["
               + workflowTokenId + "]");
         result = new ActivityResult(TransitionType.exception, new RuntimeException("Invalid workflow item type: "
               + item.getClass().getName()), ExceptionContext.create(workflowToken, item));
      }
      return result;
   }

   private void checkpointWorkflowToken(final WorkflowToken token) {
      if (token.isFinishedState()) {
         WorkflowTokenStackHelper.cleanupWorkflowToken(token, workflowFactory);
      }
      try {
         // Retried through StubbornRetrier with 12 and 3000 ms as arguments and this handler as
         // retry manager; final failure is wrapped in a RuntimeException, which the step loop
         // turns into a failed token.
         StubbornRetrier.retryAtAllCosts(12, 3000L, this, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
               // Credentials are copied under the handler lock because changeUserToken replaces
               // them under the same lock while the run is waiting.
               synchronized (WorkflowHandler.this) {
                  // runningUserName can change while waiting on a wait
                  token.setRunningUserName(runningUserName);
                  token.setRunningPassword(password);
               }
               workflowFactory.updateWorkflowTokenWithContent(token,
                     token.getWorkflowTokenContent());
               return null;
            }
         });
      } catch (Exception e) {
         throw new RuntimeException("Error...", e);
      }
   }

   private void populateTokenStateFromResult(WorkflowToken token,
         WorkflowItem item, ActivityResult result) {
      // Out bindings into workflow token attributes
      if ((null != result) && (null != result.getResultAttributes()) && (null != item)) {
         // Pops the layer executeItem pushed for the item and applies its out bindings; without
         // result attributes or an item no layer is popped.
         final WorkflowCache workflowCache = popCache();
         WorkflowTokenStackHelper.populateOutBindings(item, result.getResultAttributes(), workflowCache,
               token, this);
      }

      if (result != null) {
         // The transition is stored so a later retry of the last item can reuse it.
         token.setTransitionType(result.getResultTransition());
      } // else: the transition type is not changed, which happens in retry which need to return to the last executed item.

      // Error transitions also write the exception into the item's exception binding.
      if (result != null && result.getResultTransition() != null && result.getResultTransition().isErrorTransition()) {
         WorkflowTokenStackHelper.populateExceptionBinding(item, token, result, this);
      }

      token.setCurrentItemState("running");
      token.refreshUpdatedTime();
   }

   private Collection<ParameterValidationProblem> validateWorkflowParameters(final WorkflowToken workflowToken) {
      // Inputs and attributes of the loaded workflow are rebuilt from the current attribute stack
      // and checked together against the workflow's declarations.
      final Collection<WorkflowTokenAttribute> inParameters = WorkflowTokenStackHelper.createInParameters(
            workflow.getParameters(),
            workflowToken.getCurrentAttributeStack());
      final Collection<WorkflowTokenAttribute> attributes = WorkflowTokenStackHelper.createAttributes(
            workflow.getAttributes(),
            workflowToken.getCurrentAttributeStack());
      return WorkflowParameterValidator.validateWorkflowInputs(workflow,
            inParameters, attributes, factory);
   }

   /**
    * Retrieve the exception to build from the exception binding name
    *
    * @return the bound exception message, or a fixed message if the binding is not set or empty
    */
   private String retrieveExceptionToThrow(final WorkflowItemEnd itemEnd,
         final Collection<WorkflowTokenAttribute> attrs) {
      // Only local-scope attributes are searched. Example: binding "errCode" with a local value
      // "Timeout" returns "Timeout"; an empty value returns "Exception binding empty"; no match or
      // no binding returns "Exception binding no set".
      final String exBindingName = itemEnd.getExceptionBindingName();
      if (exBindingName != null) {
         for (final WorkflowTokenAttribute attr : attrs) {
            if (attr.getScope().equals(IArgument.Scope.LOCAL) && attr.getName().equals(exBindingName)) {
               if (attr.getValue() != null && !attr.getValue().equals("")) {
                  return attr.getValue();
               } else {
                  return "Exception binding empty";
               }
            }
         }
      }
      return "Exception binding no set";
   }

   private ActivityResult handleResumeWaitingOnSignal(WorkflowToken workflowToken)
         throws RemoteException, DunesServerException {
      ActivityResult result = null;
      final WaitingStatus waiting = getWaitingStatus();
      // A signaled wait continues from its outcome: completed resumes running (and replays a
      // recorded failure when resuming from failed), failed raises a timeout exception. Without a
      // signal the item is executed again.
      if (waiting != WaitingStatus.none) {
         result = new ActivityResult();
         setStatus(Status.active);
         if (waiting == WaitingStatus.completed) {
            workflowToken.setGlobalState("running");
            updateWorkflowTokenState(workflowToken);
            result.setActivityStatus("running");
            // Restores the item's cache layer before the result is applied.
            synchronizeCache(workflowToken);
            //we need also to make sure that exception information is still available
            boolean isResumedFromFailed =
                  this.resumed && isSystemExceptionHandlingEnabled(null, workflowToken)
                        && systemExceptionHandler.getExceptionElementInfo() != null;
            if (isResumedFromFailed) {
               final ExceptionElementInfo failedInfo = systemExceptionHandler
                     .getExceptionElementInfo();
               result.setResultTransition(failedInfo.getTransition());
               result.setException(new Exception(failedInfo.getException()), ExceptionContext.create(workflowToken));
               Workflow currentWorkflow = getCurrentWorkflow(workflowToken);
               systemExceptionHandler.resumeAfterException(workflowToken, currentWorkflow);
            }
         } else if (waiting == WaitingStatus.failed) {
            result.setResultTransition(TransitionType.exception);
            result.setException(new RuntimeException("Timeout on signal"), ExceptionContext.create(workflowToken));
         }
         // The signal is consumed so a later wait starts from none again.
         setWaitingStatus(WaitingStatus.none);
      } else {
         // retry on the current item in the workflow
         WorkflowItem item = null;
         // A token restarted while waiting on an error takes its next item from the system
         // exception handler instead of its current item.
         if (isWaitingOnError(workflowToken)) {
            // Resume after a restart in WAITING mode with an exception set
            systemExceptionHandler.resumeAfterRestart(workflowToken);
            item = systemExceptionHandler.popNextWorkflowItem();
         } else {
            item = getCurrentWorkflowItem(workflowToken);
         }
         result = requestElementExecution(workflowToken, item);
      }
      return result;
   }

   /**
    * A signaled resume expects one layer above the execution stack's levels, the one executeItem
    * pushed for the waiting item. When that layer is missing, it is rebuilt from the current
    * item's input bindings; items without a runner get no layer.
    */
   private void synchronizeCache(final WorkflowToken workflowToken) throws RemoteException, DunesServerException {
      if (isCacheUnsynchronized(workflowToken)) {
         final WorkflowItem currentItem = getCurrentWorkflowItem(workflowToken);
         final AbstractWorkflowItemRunner<WorkflowItem> currentItemRunner =
               (AbstractWorkflowItemRunner<WorkflowItem>) activityRunnerRegistry.runnerFor(currentItem.getClass());

         final Collection<WorkflowTokenAttribute> attrList = WorkflowTokenStackHelper
               .getCurrentAttributes(workflowToken);

         if (null != currentItemRunner) {
            final WorkflowCache workflowCache = pushCache(new WorkflowCache());
            WorkflowTokenStackHelper.populateInputBinding(currentItem, attrList, workflowCache, this);
            WorkflowTokenStackHelper.populateTokenScopeInputs(attrList, workflowCache, this);
         }
         log.debug("Cache synchronized on workflow item: {}, workflow token: {}", currentItem.getName(),
               workflowToken.getId());
      }
   }

   private boolean isCacheUnsynchronized(WorkflowToken token) {
      // Example: an execution stack of 2 gives 3; a cache stack of 4 layers matches, while the 3
      // layers initCache builds alone do not.
      final int calculatedCacheSize = calculateExpectedCacheLevels(token.getExecutionStack());
      final int expectedSize = objectCacheStack.size() - 1;
      if (expectedSize != calculatedCacheSize) {
         log.debug("Unsynchronized cached detected! Expected cache size: {} differs from calculated size: {}",
               expectedSize, calculatedCacheSize);
         return true;
      }

      return false;
   }

   /**
    * Public variant of the checkpoint that does not copy credentials; failure is only logged.
    */
   public void updateWorkflowToken(final WorkflowToken workflowToken) {
      try {
         if (workflowToken.isFinishedState()) {
            WorkflowTokenStackHelper.cleanupWorkflowToken(workflowToken, workflowFactory);
         }
         StubbornRetrier.retryAtAllCosts(12, 3000L, this, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
               workflowFactory.updateWorkflowTokenWithContent(workflowToken,
                     workflowToken.getWorkflowTokenContent());
               return null;
            }
         });
      } catch (Exception ex) {
         log.warn("Unable to update a workflow token / content for wfExecution["
               + workflowTokenId + "]", ex);
      }
   }

   /**
    * Failure to persist the display item is only logged.
    */
   private void updateWorkflowTokenDisplayItem(WorkflowToken workflowToken, String displayItem) {
      try {
         workflowToken.setCurrentItemStackForDisplay(displayItem);
         workflowFactory.updateWorkflowTokenStackForDisplayOnly(workflowToken);
      } catch (Exception ex) {
         log.warn("Unable to update display item for wfExecution["
               + workflowTokenId + "]", ex);
      }
   }

   /**
    * Saves the token without its content and without retries; failure is only logged.
    */
   public void updateWorkflowTokenState(WorkflowToken workflowToken) {
      try {
         if (workflowToken.isFinishedState()) {
            WorkflowTokenStackHelper.cleanupWorkflowToken(workflowToken, workflowFactory);
         }
         workflowFactory.updateWorkflowTokenOnly(workflowToken);
      } catch (Exception ex) {
         log.warn("Unable to update a workflow token for wfExecution["
               + workflowTokenId + "]", ex);
      }
   }

   private void setStatus(Status status) {
      this.status = status;
   }

   private Status getStatus() {
      return status;
   }

   private WaitingStatus getWaitingStatus() {
      return waitingStatus;
   }

   public boolean isCompleted() {
      // Completed, canceled and failed all count as terminal.
      return status == Status.completed || status == Status.canceled
            || status == Status.failed;
   }

   private boolean isWaiting() {
      return status == Status.waiting;
   }

   /**
    * @return true if status is not canceled or waiting
    */
   private boolean isNotCanceledNorWaiting() {
      return status != Status.canceled && status != Status.waiting;
   }

   /**
    * Replaces the resumed flag, which controls the resumed log entry and the resume-from-failed
    * replay on the next execution.
    */
   public void resume(boolean resumed) {
      this.resumed = resumed;
   }

   public MainScriptingObject getMainScriptingObject() {
      return mainScriptingObject;
   }

   public IUserToken getUserToken() {
      return factory.getToken();
   }

   public VSOServerFactoryClient getVSOFactory() {
      return factory;
   }

   /**
    * Synchronized with the checkpoint's credential copy. Reconnects the factory under the new
    * session, refreshes the display name, and rebuilds the execution context with the new session,
    * name and tenant.
    */
   public synchronized void changeUserToken(final String sessionId, final String username, final String password)
         throws DunesServerException {
      executionSessionId = sessionId;
      this.runningUserName = username;
      this.password = password;
      this.disconnectFactory(true);
      this.connectFactory();
      initUserName();
      final IVcoUserToken vsoUser = securityService.loadTokenForSession(this.executionSessionId);
      executionContext = new ExecutionContext(sessionId, displayUserName,
            executionContext.getWorkflowId(),
            executionContext.getTraceId(),
            executionContext.getAncestorIdentifier(),
            executionContext.getExecutionIdentifier(),
            vsoUser.getTenant(),
            executionContext.getArguments());
      WorkflowExecutionContext.updateUsername(runningUserName);
      writeLogMessage(WorkflowEngineLogAction.WorkflowCredentialsChanged,
            executionContext.getExecutionIdentifier(),
            createMessage(
                  LOCALIZATOR.getResourceString("CHANGED_RUNNING_CREDENTIALS",
                        displayUserName)));
   }

   /**
    * Returns the previous top layer, which callers use as the source for input bindings. If the
    * stack is null or empty, the exception is caught before anything is pushed and a fresh cache
    * is returned.
    */
   public WorkflowCache pushCache(WorkflowCache newCache) {
      log.debug("pushCache");
      try {
         WorkflowCache lastCache = objectCacheStack.peek();
         objectCacheStack.push(newCache);
         return lastCache;
      } catch (Exception e) {
         log.error("Error while pushing new cache in the stack for wfExecution["
               + workflowTokenId + "]", e);
         return new WorkflowCache();
      }
   }

   public void initCache(IdStack currentExecutionStack) {
      // Runs once per handler. Example: an execution stack of 3 ids gives 1 + 2 * 2 = 5 layers,
      // which matches calculateExpectedCacheLevels; an empty stack gives none.
      if (objectCacheStack == null) {
         objectCacheStack = new Stack<WorkflowCache>();
         if (currentExecutionStack.getElementCount() > 0) {
            objectCacheStack.push(new WorkflowCache());
            for (int i = 1; i < currentExecutionStack.getElementCount(); i++) {
               objectCacheStack.push(new WorkflowCache());
               objectCacheStack.push(new WorkflowCache());
            }
         }
      }
   }

   /**
    * An empty or missing stack yields a fresh cache instead of an exception.
    */
   public WorkflowCache popCache() {
      log.debug("popCache");
      try {
         return objectCacheStack.pop();
      } catch (Exception e) {
         log.error("Error while poping cache for wfExecution["
               + workflowTokenId + "]", e);
         return new WorkflowCache();
      }
   }

   /**
    * Drops the item layer when an exception ends the item without out bindings.
    */
   public void discardCurrentCache() {
      popCache();
   }

   /**
    * Reads the top layer only; any error gives null.
    */
   public Object getAttributeFromCache(WorkflowTokenAttribute attributeName) {
      try {
         log.debug("getAttributeFromCache " + attributeName);
         return objectCacheStack.peek().get(attributeName);
      } catch (Exception e) {
         log.error("Error when retriving item '" + attributeName
               + "' from Cache for wfExecution[" + workflowTokenId + "]", e);
         return null;
      }
   }

   public void setAttributeToCache(IArgument attribute, Object value) {
      try {
         // With the cache disabled, writes are skipped, so reads from the cache miss.
         if (!useCache) {
            return;
         }
         log.debug("setAttributeToCache " + attribute.getName());

         // Workaround for cache keys comparisons not based on the value
         if (value instanceof ConsString) {
            value = value.toString();
         }
         objectCacheStack.peek().put(attribute, value);
      } catch (Exception e) {
         log.error("Error when inserting item '" + attribute.getName()
               + "' in Cache for wfExecution[" + workflowTokenId + "]", e);
      }
   }

   /**
    * Stores null under the attribute on the top layer.
    */
   public void clearAttributeFromCache(WorkflowTokenAttribute attribute) {
      setAttributeToCache(attribute, null);
   }

   protected WorkflowCache peekCache() {
      log.debug("peekCache");
      try {
         return objectCacheStack.peek();
      } catch (Exception e) {
         log.error("Error while peeking cache", e);
         return new WorkflowCache();
      }
   }

   /**
    * Creates a new client on each call and connects it with the current session id inside a read
    * access-rights scope; failures are rethrown with only the message kept.
    */
   private void connectFactory() throws DunesServerException {
      try {
         factory = factoryClientFactoty.createFactoryClient();
         final AccessRights rights =
               new AccessRights("read_access_rights_for_server_object");
         rights.setRights(String.valueOf('r'));
         final AccessRightsTemplate template =
               new AccessRightsTemplate(factory);
         template.executeWithAccessRights(new AccessRightsCallback<Object>() {
            @Override
            public Object execute(IVSOFactoryClient factory) throws Exception {
               VSOServerFactoryClient f = (VSOServerFactoryClient) factory;
               f.connect(executionSessionId);
               return null;
            }
         }, rights);
      } catch (Exception ex) {
         log.error("Cannot connect factory (Reason: " + ex.getMessage()
               + ") for wfExecution["
               + workflowTokenId + "]");
         log.debug("Cannot connect factory", ex);
         throw new DunesServerException(ex.getMessage());
      }
   }

   /**
    * The destroySession flag decides whether the session ends with the connection; the field is
    * cleared even when disconnecting fails.
    */
   private void disconnectFactory(boolean destroySession) {
      if (null != factory) {
         try {
            log.debug("Disconnect factory for WorkflowHandler ("
                  + workflowTokenId + "), with clean session["
                  + destroySession + "]");
            factory.disconnect(destroySession);
         } catch (Exception ex) {
            IgnoredException.ignore(ex);
         }
         factory = null;
      }
   }

   private void end() {
      log.debug("Ending WorkflowHandler (" + workflowTokenId
            + "), with status[" + status + "]");
      try {
         // A waiting or shutdown-interrupted run keeps its session, and a waiting run also stays
         // registered in the holder so it can be resumed.
         final boolean waiting = isWaiting();
         disconnectFactory(!waiting && !isInterrupted());
         clearCache();
         if (null != workflowTokenId) {
            if (!waiting) {
               removeHandler(false);
            }
            try {
               mainScriptingObject.exit();
               log.debug("MainScriptingObject exited");
               if (Context.getCurrentContext() != null) {
                  Context.exit();
                  log.debug("Context exited");
               }
            } catch (Exception ex) {
               log.warn("Unable to Clean Scripting context for wfExecution["
                     + workflowTokenId + "]", ex);
            }
         }
      } finally {
         // Runs even if cleanup throws, so awaitTermination is always released and a later run
         // starts without a pending cancel.
         pendingCancel = false;
         done.set(true);
      }
   }

   /**
    * Empties every layer but keeps the stack itself.
    */
   private void clearCache() {
      if (objectCacheStack != null) {
         for (WorkflowCache cache : objectCacheStack) {
            cache.clear();
         }
      }
   }

   public void cancel(String userName) throws DunesServerException {
      // Logs the cancelling entry before the cancel is requested.
      writeLogMessage(WorkflowEngineLogAction.WorkflowExecutionCancelling,
            workflowTokenId, createMessage(null));
      cancelWorkflow();
   }

   private void fireNotification(WorkflowToken token) {
      if (null != notificationHandler) {
         // Notifications carry the display user, session and client id of the current factory.
         final WorkflowTokenExecutionMessage workflowTokenExecutionMessage =
               new WorkflowTokenExecutionMessage(displayUserName, executionSessionId,
                     getVSOFactory().getClientId(), token, "edit");
         notificationHandler.postNotification(workflowTokenExecutionMessage);
      } else {
         log.debug("No NotificationHandler configured!!!");
      }
   }

   private void writeLogMessage(WorkflowEngineLogAction action,
         String tokenId, WorkflowLogMessage message) {
      // Entries are dropped with a debug line when no log handler is set.
      if (null != logHandler) {
         logHandler.postLogMessage(action, tokenId, message);
      } else {
         log.debug("No LogHandler configured!!!");
      }
   }

   private WorkflowLogMessage createMessage(String shortDescription,
         String longDescription) {
      // Reloads the token through loadWorkflowToken, with its retries, to build the message.
      final WorkflowToken token = loadWorkflowToken();
      return createMessage(token, shortDescription, longDescription);
   }

   private WorkflowLogMessage createMessage(WorkflowToken token,
         String shortDescription, String longDescription) {
      String tokenURI;
      try {
         // Falls back to the raw token id when the URI cannot be encoded.
         tokenURI = URIGenerator.toUri(token).toString();
      } catch (UnsupportedEncodingException e) {
         tokenURI = workflowTokenId;
      }
      final IVcoUserToken vsoUser = securityService.loadTokenForSession(executionSessionId);
      // The message is tagged with the first workflow id on the token's execution stack and the
      // tenant of the execution session.
      final WorkflowLogMessage message = new WorkflowLogMessage(tokenURI, null,
            new IdStack(token.getWfExecutionStack()).getFirstStackId(),
            displayUserName, vsoUser.getTenant());
      message.setLongDescription(longDescription);
      message.setShortDescription(shortDescription);
      return message;
   }

   private WorkflowLogMessage createMessage(String longDescription) {
      return createMessage(null, longDescription);
   }

   private void removeHandler(boolean interrupt) {
      try {
         // The interrupt flag is passed through to the holder; failures are only logged.
         handlersHolder.removeWorkflowHandler(workflowTokenId, interrupt);
      } catch (Exception ex) {
         log.warn("Unable to remove WorkflowHandler for wfExecution["
               + workflowTokenId + "]", ex);
      }
   }

   public boolean isRunning() {
      return (null != future && !future.isDone());
   }

   public void setFuture(Future<?> future) {
      this.future = future;
   }

   public VcoSecurityService getSecurityService() {
      return securityService;
   }

   public String getWorkflowTokenId() {
      return workflowTokenId;
   }

   /**
    * Clients created by default have notifications turned off.
    */
   private static class LocalVSOFactoryClientFactory implements IVSOFactoryClientFactory {
      @Override
      public VSOServerFactoryClient createFactoryClient() {
         final VSOServerFactoryClient factory = new VSOServerFactoryClient();
         factory.setNotificationEnabled(false);
         return factory;
      }
   }

   public void setFactoryClientFactoty(
         IVSOFactoryClientFactory factoryClientFactoty) {
      this.factoryClientFactoty = factoryClientFactoty;
   }

   public void setLogHandler(WorkflowLogHandler notificationHandler) {
      this.logHandler = notificationHandler;
   }

   /**
    * Logging service handler for JavaScript logging.
    */
   public void setScriptLogHandler(ILoggingService logService) {
      this.scriptLogHandler = logService;
   }

   public void setSystemResumeFromFailedEnabled(boolean value) {
      this.systemResumeFromFailedEnabled = value;
   }

   public void setWaitingStatus(WaitingStatus waitingStatus) {
      this.waitingStatus = waitingStatus;
   }

   public void markAsCanceled() {
      setStatus(Status.canceled);
   }

   public boolean wasResumed() {
      return resumed;
   }

   public String getExecutionSessionId() {
      return executionSessionId;
   }

   public boolean isSystemExceptionHandlingEnabled(WorkflowItem currentItem, WorkflowToken token) {
      // A failure already propagating as fail-from-exception and end items never use system
      // handling. Otherwise the root workflow decides: mode 0 follows the server setting, mode 1
      // enables it, and any other value disables it.
      if (token.isFailFromException()) {
         return false;
      }
      if (currentItem instanceof WorkflowItemEnd) {
         return false;
      }
      final Workflow workflow;
      try {
         workflow = token.getRootWorkflow();
         workflow.loadContent();
      } catch (RemoteException e) {
         // Loading failures are rethrown unchecked because callers do not declare these
         // exceptions.
         throw (new RuntimeException("Error...", e));
      } catch (DunesServerException e) {
         throw (new RuntimeException("Error...", e));
      }
      // 0: follow the server setting, 1: enabled
      if (workflow.getResumeFromFailedMode() == 0) {
         return systemResumeFromFailedEnabled;
      }
      return workflow.getResumeFromFailedMode() == 1;
   }

   public boolean isWaitingOnError(WorkflowToken token) {
      // True only for a waiting token with system handling on and both an exception text and an
      // exception element recorded.
      return isSystemExceptionHandlingEnabled(null, token) &&
            "waiting".equals(token.getGlobalState()) &&
            StringUtils.hasText(token.getException()) &&
            StringUtils.hasText(token.getExceptionElementName());
   }

   public boolean checkIfAnswerFromException(final WorkflowInput input) {
      return ErrorWorkflowInput.isErrorWorkflowInput(input);
   }

   public void prepareForResumeAfterException(final WorkflowToken token, final WorkflowInput workflowInput) {
      // Records the failed element, its exception and the transition chosen by the user's answer,
      // or fail-from-exception when there is no answer; handleResumeWaitingOnSignal replays it on
      // resume.
      if (isSystemExceptionHandlingEnabled(null, token)) {
         final String exception = token.getException();
         final String exceptionElement = token.getExceptionElementName();
         final TransitionType transition;
         if (workflowInput != null) {
            transition = ErrorWorkflowInput.getTransitionFromAnswer(workflowInput.getAttributes());
         } else {
            transition = TransitionType.failFromException;
         }
         systemExceptionHandler.setExceptionElementInfo(new ExceptionElementInfo(exceptionElement, transition,
               exception));
      }
   }

   public void prepareForFailResumeAfterException(final WorkflowToken token) {
      prepareForResumeAfterException(token, null);
   }

   /**
    * Allows thread interruption. Shall be called in any TRY block, where thread interruption shall
    * be allowed before calling corresponding CATCH block.
    */
   private void allowThreadInterruptions() {
      allowedThreadInterruptions.incrementAndGet();
   }

   /**
    * Disallows thread interruption. Shall be called in any FINALLY block matching a previous
    * {@link #allowThreadInterruptions()} call.
    */
   private void disallowThreadInterruptions() {
      if (allowedThreadInterruptions.get() == 0) {
         log.error("Workflow handler thread interruptions are mismanagement. Cancel workflows might be broken for wfExecution["
               + workflowTokenId + "]");
      }
      allowedThreadInterruptions.decrementAndGet();
   }

   /**
    * Interrupts the workflow thread only while thread interruptions are allowed.
    */
   private void interruptRunningThread() {
      if (allowedThreadInterruptions.get() > 0) {
         terminate();
      }
   }

   private ActivityResult processException(final WorkflowToken token, final Workflow currentWorkflow,
         final WorkflowItem currentItem, final ActivityResult result) throws RemoteException,
         DunesServerException {
      // Lets the item's runner clean up, then drops the item's cache layer; end items have no
      // runner and pushed no layer.
      cleanUpAfterException(token, currentItem);
      if (!(currentItem instanceof WorkflowItemEnd)) {
         discardCurrentCache();
      }
      // At the top level the token fails with the exception's message. In a nested workflow one
      // level is unwound and an exception result is returned, so the next step offers it to the
      // calling item's handlers.
      if (!token.isInSubWorkflow()) {
         final String exception = result.getException() != null ? result.getException().getMessage() : null;
         token.setException(exception, result.getExceptionContext());
         handleWorkflowTokenEnded(token, "failed");
         return null;
      } else {
         popWorkflowTokenStackAfterException(currentWorkflow, token, result);
         result.setResultTransition(TransitionType.exception);
         return result;
      }
   }

   private void cleanUpAfterException(final WorkflowToken token, final WorkflowItem currentItem) {
      // Items without a runner need no cleanup.
      final AbstractWorkflowItemRunner<WorkflowItem> currentItemRunner = (AbstractWorkflowItemRunner<WorkflowItem>)
            activityRunnerRegistry.runnerFor(currentItem.getClass());
      if (currentItemRunner != null) {
         currentItemRunner.cleanUpAfterException(token);
      }
   }

   void awaitTermination(long timeOut) {
      try {
         // Waits up to timeOut ms for end(); a timeout or interrupt is only logged and the method
         // returns normally.
         done.get(timeOut, TimeUnit.MILLISECONDS);
         log.debug("Workflow handler {} terminated.", getExecutionSessionId());
      } catch (TimeoutException e) {
         log.warn("TimeOut awaiting termination!!!");
      } catch (ExecutionException e) {
         log.debug("Error in awaiting termination", e);
      } catch (InterruptedException e) {
         log.debug("Error in awaiting termination", e);
      }
   }

   /**
    * Marks a shutdown stop without interrupting the thread.
    */
   void markAsInterrupted() {
      setInterrupted();
   }

   public boolean isShutdown() {
      // A shutdown is an interrupt that was not caused by a cancel.
      return isInterrupted() && !isCanceled();
   }

}
