/*
 * Runs a workflow token item by item like the base handler, but first checks whether each item
 * should pause: an active breakpoint for the originator session, a step flag for the current
 * workflow execution, or a step flag held by the parent's debug control when the item is a
 * subworkflow's root. When it pauses, the token is marked suspended and a deferred unit is handed
 * to the ActivityDebugControl, which later runs it. That unit reads the step flags of the debug
 * location, records which executions must pause next, applies attributes edited while paused, then
 * runs the item. The ActivityDebugControl is state shared by these paths, built in doExecute
 * before any item runs; terminate releases a location still suspended.
 */
package ch.dunes.workflow.engine.mbean.helper;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.DebugControl;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.debugger.DebugOptions;
import ch.dunes.model.workflow.IdStack;
import ch.dunes.model.workflow.SubWorkflowToken;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.model.workflow.WorkflowItemForeach;
import ch.dunes.model.workflow.WorkflowItemLink;
import ch.dunes.model.workflow.WorkflowItemSubElement;
import ch.dunes.model.workflow.WorkflowItemSubElements;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.scripting.debugger.AbstractDebugControl;
import ch.dunes.scripting.debugger.ActivityDebugControl;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.security.PasswordTokenUtils;
import ch.dunes.workflow.engine.mbean.notification.WorkflowNotificationHandler;
import ch.dunes.workflow.engine.mbean.runner.ActivityResult;
import ch.dunes.workflow.engine.mbean.runner.ActivityRunnerRegistry;

import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.service.metrics.MetricAccess;
import com.vmware.o11n.service.workflow.runtime.IDebugger;
import com.vmware.o11n.service.workflow.runtime.IExecutionContext;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * handles the execution of an entire workflow (represented by its token) with
 * support for debug mode
 * 
 */
public class DebuggerWorkflowHandler extends WorkflowHandler {

	/**
	 * Per-instance logger, also used by the inner execution unit when it is interrupted.
	 */
	private final Logger log = LoggerFactory.getLogger(this.getClass().getName());

	private final IDebugger debugger;
	/**
	 * Holds the suspend flags keyed by execution or workflow id, the current debug location and
	 * the attributes edited while suspended; null until doExecute runs.
	 */
	private ActivityDebugControl activityDebugControl;
	private final DebugOptions debugOptions;

	public DebuggerWorkflowHandler(boolean resumed, IExecutionContext executionContext,
			VcoSecurityService securityService, IVSOFactory workflowFactory, WorkflowsHolder holder,
			ActivityRunnerRegistry activityRunnerRegistry, WorkflowNotificationHandler notificationHandler,
			IDebugger debugger, DebugOptions debugOptions, MetricAccess metrics)
			throws DunesServerException {
		super(resumed, executionContext, securityService, workflowFactory, holder, activityRunnerRegistry,
				notificationHandler, metrics);
		this.debugger = debugger;
		this.debugOptions = debugOptions;
	}

	@Override
	public void terminate() {
		super.terminate();
		// Before doExecute has run, activityDebugControl is null and there is nothing to release.
		if (this.activityDebugControl == null) {
			return;
		}
		DebugLocation debugLocation = this.activityDebugControl.getDebugLocation();

		// release a debug location that is still suspended
		if (debugLocation != null && debugLocation.getSuspended()) {
			log.info("Terminate called, resuming suspended on debug.");
			debugLocation.setSuspended(false);
		}
	}

	public boolean isSuspendOnNestedWorkflowsEnabled() {
		return debugOptions.isSuspendOnNestedWorkflowsEnabled();
	}

	@Override
	protected void doExecute(WorkflowToken workflowToken) {
		// A normal start always gets a fresh control; a resumed handler keeps an existing one so
		// step flags set before the resume still apply.
		if (!wasResumed() || this.activityDebugControl == null) {
			this.activityDebugControl = new ActivityDebugControl();
		}

		super.doExecute(workflowToken);
	}

	@Override
	protected ActivityResult executeItem(WorkflowToken workflowToken, WorkflowItem item) throws Exception {
		// The checks run in this order and stop at the first true one, so the parent-token lookups
		// happen only when neither a breakpoint nor a local step flag applies.
		boolean suspended = isSuspendedByBreakpoint(workflowToken, item) || isSuspendedByStep(workflowToken)
				|| isSuspendedByParent(workflowToken, item);

		if (suspended) {
			Workflow currentWorkflow = getCurrentWorkflow(workflowToken);
			// set proper token fields so the GUI can display correct info
			workflowToken.setCurrentItemName(item.getName());
			workflowToken.setCurrentItemStackForDisplay(item.getName());
			workflowToken.setCurrentItemDisplayName(item.getDisplayName());
			// Marking the token suspended before onEnter lets clients see the paused item while
			// the unit waits to run.
			markTokenAsWaitingOrSupended(workflowToken, "suspended");

			ActivityDebuggerUnitImpl unit = new ActivityDebuggerUnitImpl(workflowToken, item);
			// The control receives the unit, which runs the item later; the result is read from
			// the unit afterwards.
			this.activityDebugControl.onEnter(workflowToken.getId(), currentWorkflow.getId(), item.getName(), unit);

			// Null if the unit saw the handler interrupted, since the item was then never
			// executed.
			return unit.getResult();
		} else {
			return doExecuteItem(workflowToken, item);
		}
	}

	private ActivityResult doExecuteItem(WorkflowToken workflowToken, WorkflowItem item) throws Exception {
		// After the item really runs, suspend flags added for the workflows it called are cleared,
		// as is this workflow's own flag when the item is an end item.
		ActivityResult result = super.executeItem(workflowToken, item);
		unsetSuspendSubWorkflows(item);
		return result;
	}

	private boolean isSuspendedByParent(WorkflowToken token, WorkflowItem item) throws RemoteException, DunesServerException {
		Workflow currentWorkflow = getCurrentWorkflow(token);
		// Only a subworkflow's first item can inherit a pause from the parent, which gives step
		// into the effect of stopping at the child's start.
		boolean isRootItemName = currentWorkflow.getRootItemName().equals(item.getName());
		if (isRootItemName) {
			WorkflowToken parentToken = getParentWorkflowToken(token);
			// if parent token exists, check if it is step executed
			if (parentToken != null) {
				ActivityDebugControl activityDebuggerForParent = getActivityDebuggerForParent(parentToken);
				if (activityDebuggerForParent != null) {
					// The parent's control is queried with the child token's current execution id.
					return activityDebuggerForParent.getSuspendOnExecution(token.getCurrentWfExecution());
				}
			}
		}
		return false;
	}

	private boolean isSuspendedByStep(WorkflowToken token) {
		return this.activityDebugControl.getSuspendOnExecution(token.getCurrentWfExecution());
	}

	private boolean isSuspendedByBreakpoint(WorkflowToken token, WorkflowItem item) throws RemoteException, DunesServerException {
		Workflow currentWorkflow = getCurrentWorkflow(token);
		String sessionId = getSessionIdToUse(token);
		// Without a session id in the running password no breakpoints can be looked up, so the
		// item never pauses on a breakpoint.
		if (null != sessionId) {
			Breakpoint breakpoint = getBreakpointForItem(sessionId, currentWorkflow, item);
			// Only the first breakpoint returned is considered, and an inactive one does not
			// pause.
			return breakpoint != null && breakpoint.isActive();
		} else {
			return false;
		}

	}

	private void setSuspendSubWorkflows(WorkflowItem item) throws RemoteException, DunesServerException {
		// Sub-element items are flagged only when suspending on nested workflows is enabled; link
		// and foreach items are flagged regardless.
		if (item instanceof WorkflowItemSubElements && isSuspendOnNestedWorkflowsEnabled()) {
			setSuspendForWorkflowItemSubElements((WorkflowItemSubElements) item, true);
		} else if (item instanceof WorkflowItemLink) {
			setSuspendForWorkflowItemLink((WorkflowItemLink) item);
		} else if (item instanceof WorkflowItemForeach) {
			setSuspendForWorkflowItemForeach((WorkflowItemForeach) item);
		}
	}

	private void unsetSuspendSubWorkflows(WorkflowItem item) {
		if (item instanceof WorkflowItemSubElements) {
			setSuspendForWorkflowItemSubElements((WorkflowItemSubElements) item, false);
		}else if ((Object) item instanceof WorkflowItemEnd) {
			unsetSuspendForWorkflowItemEnd((WorkflowItemEnd) (Object) item);
		}
	}

	private void setSuspendForWorkflowItemSubElements(WorkflowItemSubElements subElements,
			boolean suspend) {

		for (WorkflowItemSubElement subElement : subElements.getWfItemSubElements()) {
			// Remote sub-elements are skipped; local ones are keyed by their linked workflow id.
			if (!subElement.isRemote()) {
				if (suspend) {
					this.activityDebugControl.addSuspendOnExecution(subElement.getLinkedWorkflowId(), true);
				} else {
					this.activityDebugControl.removeSuspendOnExecution(subElement.getLinkedWorkflowId());
				}
			}
		}
	}

	private void setSuspendForWorkflowItemLink(WorkflowItemLink itemLink) {
		this.activityDebugControl.addSuspendOnExecution(itemLink.getLinkedWorkflowId(), true);
	}

	private void setSuspendForWorkflowItemForeach(WorkflowItemForeach foreach) throws RemoteException, DunesServerException {
		// A foreach is keyed by the referenced id of its iteration element.
		String workflowId = foreach.getIterationElement().getReferencedId();
		this.activityDebugControl.addSuspendOnExecution(workflowId, true);
	}

	private void unsetSuspendForWorkflowItemEnd(WorkflowItemEnd itemEnd) {
		this.activityDebugControl.removeSuspendOnExecution(itemEnd.getWorkflow().getId());
	}

	private Breakpoint getBreakpointForItem(String sessionId, Workflow workflow, WorkflowItem item) {
		List<Breakpoint> allBreakpoints;
		try {
				allBreakpoints = this.debugger.retrieveBreakpoints(sessionId, workflow.getId(), item.getName());
		} catch (Exception e) {
			IgnoredException.ignore(e);
			return null;
		}
		if (allBreakpoints != null && allBreakpoints.size() > 0) {
			return allBreakpoints.get(0);
		} else {
			return null;
		}
	}

	private WorkflowToken getParentWorkflowToken(WorkflowToken token) throws RemoteException, DunesServerException {
		Collection<SubWorkflowToken> subWorkflowTokens = getVSOFactory()
				.getSubWorkflowTokensForWorkflowTokenId(token.getId());
		// A token that is not a subworkflow has no entries and gets null; more than one entry
		// aborts with a RuntimeException.
		if (subWorkflowTokens.size() > 0) {
			if (subWorkflowTokens.size() > 1) {
				throw new RuntimeException(
						"getSubWorkflowTokensForWorkflowTokenId(" + token.getId() + " returned " + subWorkflowTokens.size() + " tokens, which was unexpected!");
			}
			SubWorkflowToken subWorkflowToken = subWorkflowTokens.iterator().next();
			WorkflowToken parentWorkflowToken = subWorkflowToken.getParentWorkflowToken();
			return parentWorkflowToken;
		}

		return null;
	}

	public ActivityDebugControl getActivityDebuggerForParent(WorkflowToken token) throws DunesServerException {
			// The parent's debug location is found by token id and its control by location id; a
			// control of any other type yields null.
			DebugLocation debugLocation = this.debugger.retrieveDebugLocation(token.getId());
		if (debugLocation != null) {
				DebugControl scriptingDebugger = this.debugger.retrieveDebugControl(debugLocation.getId());
			if (scriptingDebugger instanceof ActivityDebugControl) {
				return (ActivityDebugControl) scriptingDebugger;
			}
		}
		return null;
	}

	private String getSessionIdToUse(WorkflowToken token) {
		String sessionId = PasswordTokenUtils.extractSessionId(token.getRunningPassword());
		if (null != sessionId) {
			return getOriginatorSessionId(getSecurityService(), sessionId);
		} else {
			return null;
		}
	}

	/**
	 * This handler never serves attributes from the cache; it answers null for every attribute
	 * name.
	 */
	@Override
	public Object getAttributeFromCache(WorkflowTokenAttribute attributeName) {
		return null;
	}

	/**
	 * Returns the SessionId of the upper-level client - the one that has created the session specified.
	 * @param sessionId
	 * @return the parent sessionId or if no parent session - the session specified with sessionId
	 */
	public static String getOriginatorSessionId(VcoSecurityService securityService, String sessionId) {
		// Climbs the parent chain to its top: if C was created by B and B by A, passing C returns
		// A; a session with no parent is returned as is.
		String originatorSession = sessionId;
		String parentSessionId = securityService.getParentSessionId(originatorSession);
		while (parentSessionId != null) {
			originatorSession = parentSessionId; 
			parentSessionId = securityService.getParentSessionId(originatorSession);
		}
		return originatorSession;
	}

	/**
	 * Deferred execution of one suspended item, run by the debug control when the user continues;
	 * it shares the outer handler's control.
	 */
	private class ActivityDebuggerUnitImpl extends AbstractDebugControl.DebuggerExectuionUnit {

		private ActivityResult result;
		private final WorkflowToken token;
		private final WorkflowItem item;

		public ActivityDebuggerUnitImpl(WorkflowToken token, WorkflowItem item) {
			this.token = token;
			this.item = item;
		}

		@Override
		public void executeUnit() {
			try {
				// Once the handler is interrupted the item is not run and the result stays null.
				if (DebuggerWorkflowHandler.this.isInterrupted()) {
					DebuggerWorkflowHandler.this.log.info("Interrupted while executing unit, stopping execution.");
					this.result = null;
					return;
				}

				// decide whether the following steps should suspend again
				DebugLocation lastDebugLocation = DebuggerWorkflowHandler.this.activityDebugControl.getDebugLocation();
				// With no step flag set this is a plain resume: all suspend flags are cleared and
				// only breakpoints can pause again.
				boolean shouldResume = !lastDebugLocation.getStepOver() && !lastDebugLocation.getStepInto()
						&& !lastDebugLocation.getStepReturn();
				if (shouldResume) {
					DebuggerWorkflowHandler.this.activityDebugControl.clearSuspendOnExecution();
				} else {
					// The execution stack's top id is the current execution; the remaining ids are
					// its callers.
					IdStack executionStack = new IdStack(this.token.getWfExecutionStack());

					String currentWfExecution = executionStack.popId();
					// The current execution pauses again only for step over or into; for step
					// return it gets false while every caller gets true, so with stack [P, C] a
					// step return runs C on and pauses when P continues.
					DebuggerWorkflowHandler.this.activityDebugControl.addSuspendOnExecution(currentWfExecution,
							lastDebugLocation.getStepOver() || lastDebugLocation.getStepInto());

					while (executionStack.hasMoreElement()) {
						String parentWfExecution = executionStack.popId();
						DebuggerWorkflowHandler.this.activityDebugControl.addSuspendOnExecution(parentWfExecution,
								true);
					}

				}

				// Step into also flags the workflows this item is about to call, so they pause on
				// entry.
				if (lastDebugLocation.getStepInto()) {
					DebuggerWorkflowHandler.this.setSuspendSubWorkflows(this.item);
				}

				/*
				 * apply the attributes changed while suspended to the token
				 */
				DebuggerWorkflowHandler thisHandler = DebuggerWorkflowHandler.this;
				@SuppressWarnings("unchecked")
				final Collection<WorkflowTokenAttribute> attributesToApply = DebuggerWorkflowHandler.this.activityDebugControl
						.getAttributesToApply();
				// Attributes edited while suspended are written into the token and the cache
				// before the item runs.
				if (attributesToApply != null) {
					WorkflowTokenStackHelper.populateTokenAttributes(attributesToApply,
							DebuggerWorkflowHandler.this.peekCache(), this.token, thisHandler);
				}

				// Going through doExecuteItem clears the flags for the item's subworkflows once it
				// finishes.
				this.result = thisHandler.doExecuteItem(this.token, this.item);
			} catch (Exception e) {
				// Wraps any failure in a RuntimeException, since executeUnit declares no checked
				// exceptions.
				throw new RuntimeException("Error...", e);
			}

		}

		@Override
		public ActivityResult getResult() {
			return this.result;
		}

	}

}
