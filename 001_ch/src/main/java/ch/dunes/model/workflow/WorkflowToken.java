/*
 * Models one workflow run as a token whose persisted state lives in public string fields: four
 * encoded id stacks (executing workflows, item names, item display names, items for display),
 * state strings, dates, title and running user data. Each stack string has a transient IdStack
 * cache that is built lazily from the string, and every push or pop writes the stack's text back
 * into the field so the two stay equal. Related objects such as the task, token content, workflow
 * input, child tokens, debug location and root workflow are fetched lazily from the object
 * factory, cast to the matching factory interface, and kept in transient fields. invalidate clears
 * these caches, except the cached root workflow, so that later getters reload them. Attribute,
 * exception and transition calls are passed on to WorkflowTokenContent and return defaults when no
 * content can be loaded.
 */
package ch.dunes.model.workflow;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.client.IWorkflowAppFactoryClient;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.task.ITaskFactory;
import ch.dunes.model.task.Task;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.ObjectCompare;
import ch.dunes.util.StringUtil;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowToken extends DunesObject implements IWorkflowTokenAttributeStackHolder {
  private static final transient Logger LOGGER = LoggerFactory.getLogger(WorkflowToken.class);

  private static final long serialVersionUID = 10L;

  public static final String ITEM_NAME_UNDEFINED = "__item-undefined__";
  public static final String ITEM_NAME_COMPLETED = "__item-completed__";
  public static final String EMPTY_ATTRIBUTES = "<atts>/<atts>";
  public static final String STATE_RUNNING = "running";
  public static final String STATE_COMPLETED = "completed";
  public static final String STATE_FAILED = "failed";
  public static final String STATE_CANCELED = "canceled";
  public static final String STATE_WAITING = "waiting";
  /**
   * STATE_UNDEFINED and STATE_ACTIVE have the same value as STATE_RUNNING, so a string comparison
   * against any of the three matches all three.
   */
  public static final String STATE_UNDEFINED = "running";
  public static final String STATE_ACTIVE = "running";
  public static final String STATE_SUSPENDED = "suspended";

  public static final String STATE_WAITING_ON_SIGNAL = "waiting-signal";

  protected static final Logger m_log = LoggerFactory.getLogger(WorkflowToken.class);

  /**
   * The public non-transient fields hold the persisted state of the token; the transient fields
   * further down are rebuilt from them or fetched through the factory.
   */
  public String m_taskId;
  public String m_wfExecutionStack;
  public String m_itemNameStack;

  /**
   * The stack of all item display names.
   */
  public String m_itemDisplayNameStack;
  public String m_itemStackForDisplay;

  public String m_currentItemState;
  public String m_globalState;
  public String businessState;
  public java.util.Date m_startDate;
  public java.util.Date m_endDate;
  public String m_title;
  public String runningUserName;
  public String runningPassword;
  public String runningInstanceId;
  public long lastUpdateTime;
  /**
   * Optional id of an ancestor workflow token.
   */
  public String ancestorTokenId;
  /**
   * None of these transient caches survives serialization, so after deserialization each one is
   * null and is filled again by its lazy getter on first use.
   */
  private transient WorkflowTokenContent tokenContent;
  private transient IdStack itemsStack;
  private transient IdStack itemsDisplayNameStack;
  private transient IdStack executionStack;
  private transient IdStack itemsStackForDisplay;
  private transient Task task;
  private transient WorkflowInput workflowInput;
  private transient Collection<WorkflowToken> childWorkflowToken;
  private transient DebugLocation debugLocation;
  /**
   * This flag separates "not yet loaded" from "loaded and found null", so a debug location that is
   * missing or failed to load is not requested again until invalidate resets the flag.
   */
  private transient boolean debugLocationLoaded;
  private transient Workflow cachedWorkflow;

  public WorkflowToken(String anId) {
    super(anId);
  }

  public WorkflowToken(IObjectFactory factory, String id) {
    super(factory, id);
  }

  public long getLastUpdatedTime() {
    return lastUpdateTime;
  }

  public void refreshUpdatedTime() {
    lastUpdateTime = System.currentTimeMillis();
  }

  /**
   * Resets the lazy caches so the next getter reloads from the factory or rebuilds from the stack
   * strings; cachedWorkflow is not reset here, so getRootWorkflow keeps returning the workflow it
   * loaded before.
   */
  @Override
  public synchronized void invalidate() {
    super.invalidate();
    this.task = null;
    this.tokenContent = null;
    this.itemsStack = null;
    this.itemsDisplayNameStack = null;
    this.executionStack = null;
    this.itemsStackForDisplay = null;
    this.workflowInput = null;
    this.childWorkflowToken = null;
    this.debugLocationLoaded = false;
    this.debugLocation = null;
  }

  public synchronized void invalidateChildTokens() {
    childWorkflowToken = null;
  }

  @Override
  public String getDunesObjectName() {
    return "WorkflowToken";
  }

  public String getItemNameStack() {
    return m_itemNameStack;
  }

  /**
   * Rebuilds the cache at once so that a later push or pop works on the new stack text rather than
   * on a stale IdStack.
   */
  public void setItemNameStack(String value) {
    m_itemNameStack = value;
    itemsStack = new IdStack(m_itemNameStack);
  }

  public String getCurrentItemName() {
    return getItemStack().getLastStackId();
  }

  /**
   * Replaces the top entry by popping and then pushing; the popped value is thrown away.
   */
  public void setCurrentItemName(String value) {
    popItemName();
    pushItemName(value);
  }

  /**
   * getItemStack must run first because the next line reads the itemsStack field directly, and
   * that field may be null until the getter creates it.
   */
  public void pushItemName(String value) {
    getItemStack().pushId(value);
    m_itemNameStack = itemsStack.getStack();
  }

  public String popItemName() {
    String result;
    result = getItemStack().popId();
    m_itemNameStack = itemsStack.getStack();
    return result;
  }

  /**
   * Of the stack getters, only this one is synchronized; the execution, display name and display
   * item stack getters create their caches without a lock.
   */
  private synchronized IdStack getItemStack() {
    if (itemsStack == null) {
      itemsStack = new IdStack(m_itemNameStack);
    }
    return itemsStack;
  }

  public String getCurrentItemState() {
    return m_currentItemState;
  }

  public void setCurrentItemState(String value) {
    m_currentItemState = value;
  }

  public String getGlobalState() {
    return m_globalState;
  }

  public void setGlobalState(String value) {
    m_globalState = value;
  }

  public String getBusinessState() {
    return businessState;
  }

  public void setBusinessState(String value) {
    // StringUtil.truncate caps the stored business state at 100 characters, the same cap setTitle
    // applies.
    this.businessState = StringUtil.truncate(value, 100);
  }

  /**
   * A failure to look up the input is logged and handled as a missing input, so this returns null
   * both when no input exists and when the lookup threw.
   */
  public String getWorkflowInputId() {
    WorkflowInput wi = null;
    try {
      wi = getWorkflowInput();
    } catch (Exception e) {
      m_log.warn("Error : " + e.getMessage(), e);
    }

    if (wi != null) {
      return wi.getId();
    }
    return null;
  }

  public String getRunningUserName() {
    return runningUserName;
  }

  public void setRunningUserName(String value) {
    if (!ObjectCompare.equals(this.runningUserName, value)) {
      this.runningUserName = value;
    }
  }

  public String getRunningInstanceId() {
    return runningInstanceId;
  }

  public void setRunningInstanceId(String runningInstanceId) {
    this.runningInstanceId = runningInstanceId;
  }

  public String getRunningPassword() {
    return runningPassword;
  }

  public void setRunningPassword(String value) {
    if (!ObjectCompare.equals(this.runningPassword, value)) {
      this.runningPassword = value;
    }
  }

  public String getTaskId() {
    return m_taskId;
  }

  public void setTaskId(String aTaskId) {
    m_taskId = aTaskId;
  }

  /**
   * Loads the task once by m_taskId; exceptions are ignored, so a null result can mean there is no
   * id or the lookup failed, and a failed lookup is tried again on the next call because task
   * stays null.
   */
  public Task getTask() {
    if (task == null && m_taskId != null) {
      try {
        task = ((ITaskFactory) getFactory()).getTaskForId(m_taskId);
      } catch (Exception ex) {
        IgnoredException.ignore(ex);
      }
    }
    return task;
  }

  /**
   * Passing null clears the cached task but keeps m_taskId, so the next getTask call loads the old
   * task again by its id.
   */
  public void setTask(Task aTask) {
    task = aTask;
    if (task != null) {
      m_taskId = aTask.getId();
    }
  }

  public java.util.Date getStartDate() {
    return m_startDate;
  }

  /**
   * Stores a clone, so later changes the caller makes to its Date object do not alter the token's
   * start date; setEndDate does the same.
   */
  public void setStartDate(java.util.Date value) {
    if (value != null) {
      m_startDate = (Date) value.clone();
    } else {
      m_startDate = null;
    }
  }

  public java.util.Date getEndDate() {
    return m_endDate;
  }

  public void setEndDate(java.util.Date value) {
    if (value != null) {
      m_endDate = (Date) value.clone();
    } else {
      m_endDate = null;
    }
  }

  @Override
  public String getName() {
    return getTitle();
  }

  public String getTitle() {
    return m_title;
  }

  public void setTitle(String value) {
    m_title = StringUtil.truncate(value, 100);
  }

  public String getDisplayTitle() {
    return getTitle();
  }

  public String getWfExecutionStack() {
    return m_wfExecutionStack;
  }

  public void setWfExecutionStack(String value) {
    m_wfExecutionStack = value;
    executionStack = new IdStack(m_wfExecutionStack);
  }

  public String getCurrentWfExecution() {
    return getExecutionStack().getLastStackId();
  }

  /**
   * Returns the live cache. Pushes made directly on it reach m_wfExecutionStack only after a later
   * pushExecutionWf, popExecutionWf or setExecutionStack call writes the text back.
   */
  public IdStack getExecutionStack() {
    if (executionStack == null) {
      executionStack = new IdStack(m_wfExecutionStack);
    }
    return executionStack;
  }

  /**
   * value must not be null, because its stack text is read at once to update m_wfExecutionStack.
   */
  public void setExecutionStack(IdStack value) {
    executionStack = value;
    m_wfExecutionStack = value.getStack();
  }

  public void pushExecutionWf(String value) {
    getExecutionStack().pushId(value);
    m_wfExecutionStack = executionStack.getStack();
  }

  public String popExecutionWf() {
    String result = getExecutionStack().popId();
    m_wfExecutionStack = executionStack.getStack();
    return result;
  }

  /**
   * Loads the content once through IWorkflowFactory; a failure is ignored and leaves the field
   * null, so the lookup runs again on the next call. Every delegating method below first calls
   * this and then falls back to a default when it returns null.
   */
  public WorkflowTokenContent getWorkflowTokenContent() {
    if (tokenContent == null) {
      try {
        tokenContent = ((IWorkflowFactory) getFactory()).getWorkflowTokenContent(this);
      } catch (Exception e) {
        IgnoredException.ignore(e);
      }
    }
    return tokenContent;
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<WorkflowTokenAttributeStack> getAttributeStacks() {
    // The null check goes through the getter to trigger loading; after that the loaded field can
    // be read directly.
    if (getWorkflowTokenContent() != null) {
      return tokenContent.getAttributeStacks();
    }
    return null;
  }

  @Override
  public Collection<WorkflowTokenAttribute> getCurrentAttributeStack() {
    if (getWorkflowTokenContent() != null) {
      return this.tokenContent.getCurrentAttributeStack();
    }
    return null;
  }

  @Override
  public void storeAttributes() {
    if (getWorkflowTokenContent() != null) {
      this.tokenContent.storeAsXml();
    }
  }

  @Override
  public void pushAttributesInStack(Collection<WorkflowTokenAttribute> attributes) {
    if (getWorkflowTokenContent() != null) {
      this.tokenContent.pushAttributesInStack(attributes);
    }
  }

  @Override
  public Collection<WorkflowTokenAttribute> popAttributesFromStack() {
    if (getWorkflowTokenContent() != null) {
      return this.tokenContent.popAttributesFromStack();
    }
    return null;
  }

  /**
   * Creates content with an empty id. initWorkflowTokenContent, by contrast, uses this token's id
   * and clears the XML attribute stacks.
   */
  public void createLocalContent() {
    tokenContent = new WorkflowTokenContent(getFactory(), "");
  }

  public String getItemDisplayNameStack() {
    return this.m_itemDisplayNameStack;
  }

  /**
   * Sets the item display name stack.
   *
   * @param value
   *          the new item display name stack
   */
  public void setItemDisplayNameStack(final String value) {
    this.m_itemDisplayNameStack = value;
    this.itemsDisplayNameStack = new IdStack(this.m_itemDisplayNameStack);
  }

  /**
   * Gets the current item display name.
   *
   * @return the current item display name
   */
  public String getCurrentItemDisplayName() {
    return this.getItemDisplayStack().getLastStackId();
  }

  /**
   * Sets the current item display name.
   *
   * @param value
   *          the new current item display name
   */
  public void setCurrentItemDisplayName(final String value) {
    popItemDisplayName();
    pushItemDisplayName(value);
  }

  /**
   * Pushes the item display name.
   *
   * @param value
   *          the value
   */
  public void pushItemDisplayName(final String value) {
    this.getItemDisplayStack().pushId(value);
    this.m_itemDisplayNameStack = this.itemsDisplayNameStack.getStack();
  }

  /**
   * Pops the item display name.
   *
   * @return the string
   */
  public String popItemDisplayName() {
    final String result = this.getItemDisplayStack().popId();
    this.m_itemDisplayNameStack = this.itemsDisplayNameStack.getStack();
    return result;
  }

  /**
   * Gets the item display stack.
   *
   * @return the item display stack
   */
  public IdStack getItemDisplayStack() {
    if (itemsDisplayNameStack == null) {
      itemsDisplayNameStack = new IdStack(m_itemDisplayNameStack);
    }
    return this.itemsDisplayNameStack;
  }

  /**
   * The first (bottom) entry of the execution stack is the root workflow id. For example, a token
   * running a nested workflow has the root id at the bottom and the nested workflow's id on top. A
   * fresh IdStack is parsed from the string, so the executionStack cache is not used or created.
   */
  public String getWorkflowId() {
    if (m_wfExecutionStack != null) {
      IdStack ids = new IdStack(m_wfExecutionStack);
      if (ids.getFirstStackId() != null) {
        return ids.getFirstStackId();
      }
    }
    return null;
  }

  /**
   * The workflow is cached only after a lookup succeeds; when there is no workflow id, nothing is
   * cached and the id is checked again on the next call.
   */
  public Workflow getRootWorkflow() throws RemoteException, DunesServerException {
    if (this.cachedWorkflow == null) {
      String workflowId = getWorkflowId();
      if (workflowId != null) {
        this.cachedWorkflow = ((IWorkflowFactory) getFactory()).getWorkflowForId(workflowId);
      }
    }
    return this.cachedWorkflow;
  }

  /**
   * Unlike getRootWorkflow, this method and getCurrentWorkflow cache nothing, so each call parses
   * the stack string and asks the factory again.
   */
  public Workflow getParentWorkflow() throws RemoteException, DunesServerException {
    if (m_wfExecutionStack != null) {
      IdStack ids = new IdStack(m_wfExecutionStack);
      String parentStackId = ids.getParentStackId();
      if (parentStackId != null) {
        return ((IWorkflowFactory) getFactory()).getWorkflowForId(parentStackId);
      }
    }
    return null;
  }

  public Workflow getCurrentWorkflow() throws RemoteException, DunesServerException {
    if (m_wfExecutionStack != null) {
      IdStack ids = new IdStack(m_wfExecutionStack);
      String lastStackId = ids.getLastStackId();
      if (lastStackId != null) {
        return ((IWorkflowFactory) getFactory()).getWorkflowForId(lastStackId);
      }
    }
    return null;
  }

  public WorkflowInput getWorkflowInput() throws RemoteException, DunesServerException {
    if (workflowInput == null) {
      workflowInput = ((IWorkflowFactory) getFactory()).getWorkflowInputForWorkflowTokenId(getId());
    }
    return workflowInput;
  }

  /**
   * The factory lookup runs while holding the factory's locker object. On any exception the cache
   * stays null, so the next call retries. When there is no factory, the method returns null
   * without trying.
   */
  public Collection<WorkflowToken> getChildWorkflowTokens() throws RemoteException, DunesServerException {
    if (childWorkflowToken == null && getFactory() != null) {
      try {
        synchronized (((IWorkflowAppFactoryClient) getFactory()).getLocker()) {
          childWorkflowToken = ((IWorkflowFactory) getFactory()).getWorkflowTokensForParentWorkflowTokenId(getId());
        }
      } catch (Exception ex) {
        childWorkflowToken = null;
        LOGGER.debug("Error while invoking getChildWorkflowTokens", ex);
      }
    }
    return childWorkflowToken;
  }

  public void initWorkflowTokenContent() {
    tokenContent = new WorkflowTokenContent(this.getFactory(), this.getId());
    tokenContent.setXmlAttributeStacks(null);
  }

  public void setWorkflowTokenContent(WorkflowTokenContent content) {
    this.tokenContent = content;
  }

  public String getItemStackForDisplay() {
    return m_itemStackForDisplay;
  }

  public void setItemStackForDisplay(String value) {
    m_itemStackForDisplay = value;
    itemsStackForDisplay = new IdStack(m_itemStackForDisplay);
  }

  public String getCurrentItemStackForDisplay() {
    return retrieveItemStackForDisplay().getLastStackId();
  }

  public void setCurrentItemStackForDisplay(String value) {
    popItemStackForDisplay();
    pushItemStackForDisplay(value);
  }

  public void pushItemStackForDisplay(String value) {
    retrieveItemStackForDisplay().pushId(value);
    m_itemStackForDisplay = itemsStackForDisplay.getStack();
  }

  public String popItemStackForDisplay() {
    String result;
    result = retrieveItemStackForDisplay().popId();
    m_itemStackForDisplay = itemsStackForDisplay.getStack();

    return result;
  }

  private IdStack retrieveItemStackForDisplay() {
    if (itemsStackForDisplay == null) {
      itemsStackForDisplay = new IdStack(m_itemStackForDisplay);
    }
    return itemsStackForDisplay;
  }

  public String getException() {
    if (getWorkflowTokenContent() != null) {
      return tokenContent.getException();
    }
    return null;
  }

  public ExceptionContext getExceptionContext() {
    if (getWorkflowTokenContent() != null) {
      return tokenContent.getExceptionContext();
    }
    return null;
  }

  public void setException(String value, ExceptionContext context) {
    if (getWorkflowTokenContent() != null) {
      tokenContent.setException(value, context);
    } else {
      LOGGER.debug("Can't set exception, workflow token content is null");
    }
  }

  public TransitionType getTransitionType() {
    if (getWorkflowTokenContent() != null) {
      return tokenContent.getTransitionType();
    }
    return null;
  }

  public void setFailFromException(boolean failFromException) {
    if (getWorkflowTokenContent() != null) {
      tokenContent.setFailFromException(failFromException);
    }
  }

  /**
   * Defaults to true when no content can be loaded, whereas isInDefaultErrorHandler defaults to
   * false.
   */
  public boolean isFailFromException() {
    if (getWorkflowTokenContent() != null) {
      return tokenContent.isFailFromException();
    }
    return true;
  }

  public void setTransitionType(TransitionType value) {
    if (getWorkflowTokenContent() != null) {
      tokenContent.setTransitionType(value);
    } else {
      LOGGER.debug("Can't set transition type, workflow token content is null");
    }
  }

  public String getExceptionElementName() {
    if (getWorkflowTokenContent() != null) {
      return tokenContent.getExceptionElementName();
    }
    return null;
  }

  public boolean isInDefaultErrorHandler() {
    if (getWorkflowTokenContent() != null) {
      return tokenContent.isInDefaultErrorHandler();
    }
    return false;
  }

  public void setInDefaultErrorHandler(boolean inDefaultErrorHandler) {
    if (getWorkflowTokenContent() != null) {
      tokenContent.setInDefaultErrorHandler(inDefaultErrorHandler);
    } else {
      LOGGER.debug("Can't set inDefaultErrorHandler, workflow token content is null");
    }
  }

  /**
   * debugLocationLoaded is set in the finally block, so the lookup is marked done even when it
   * throws, and it is not repeated until invalidate.
   */
  public DebugLocation getDebugLocation() {
    if (!debugLocationLoaded) {
      try {
        debugLocation = ((IVSOFactory) getFactory()).getDebugLocation(getId());
      } catch (Exception e) {
        LOGGER.debug("Unable to retrieve debug location", e);
      } finally {
        debugLocationLoaded = true;
      }
    }
    return debugLocation;
  }

  /**
   * Two or more entries mean at least one workflow is nested inside the root. For example, a root
   * workflow plus one called workflow gives a count of 2, which returns true.
   */
  public boolean isInSubWorkflow() {
    return (this.getExecutionStack().getElementCount() >= 2);
  }

  @Override
  public IAccessRightsOwner getAccessRightsParent() {
    try {
      return getCurrentWorkflow();
    } catch (RemoteException e) {
      LOGGER.debug("Unable to retrieve current Workflow for Token with id:[" + this.getId() + "]", e);
    } catch (DunesServerException e) {
      LOGGER.debug("Unable to retrieve current Workflow for Token with id:[" + this.getId() + "]", e);
    }

    return super.getAccessRightsParent();
  }

  @Override
  public ModelObjectHandle getParentObjectHandle() {
    // The parent is a handle to the workflow on top of the execution stack, that is, the one
    // currently running; the superclass handle is used only when the stack string is null or has
    // no top entry.
    if (m_wfExecutionStack != null) {
      IdStack ids = new IdStack(m_wfExecutionStack);
      if (ids.getLastStackId() != null) {
        return new ModelObjectHandle("Workflow", ids.getLastStackId());
      }
    }
    return super.getParentObjectHandle();
  }

  public boolean isFinishedState() {
    // Returns false when m_globalState is null, as isWaiting and isSuspended do.
    return (WorkflowToken.STATE_COMPLETED.equals(m_globalState) || WorkflowToken.STATE_FAILED.equals(m_globalState) || WorkflowToken.STATE_CANCELED.equals(m_globalState));
  }

  public boolean isFailed() {
    return WorkflowToken.STATE_FAILED.equals(m_globalState);
  }

  /**
   * Both the plain waiting state and the waiting-on-signal state count as waiting.
   */
  public boolean isWaiting() {
    return (STATE_WAITING_ON_SIGNAL.equals(m_globalState) || STATE_WAITING.equals(m_globalState));
  }

  public boolean isSuspended() {
    return STATE_SUSPENDED.equals(m_globalState);
  }

  /**
   * Gets the item display name stack as a string for passing to the client, limited to 2048 characters.
   *
   * @return the item display name stack
   */
  public String getItemDisplayNameStackEncoded() {
    // Reads only the cache, so if m_itemDisplayNameStack was assigned directly or the cache was
    // cleared by invalidate, this returns an empty string even when the field holds text.
    if (itemsDisplayNameStack == null) {
      return "";
    }
    return itemsDisplayNameStack.getStackForPersistence(2048);
  }

  /**
   * Sets the optional ancestor workflow token id.
   */
  public void setAncestorTokenId(String ancestorTokenId) {
    this.ancestorTokenId = ancestorTokenId;
  }

  /**
   * Returns the optional ancestor workflow token id.
   */
  public String getAncestorTokenId() {
    return this.ancestorTokenId;
  }

  /**
   * Returns the raw cached collection without loading it, so it stays null until
   * getChildWorkflowTokens has loaded the children successfully.
   */
  public Collection getChildWorkflowToken() {
    return childWorkflowToken;
  }
}
