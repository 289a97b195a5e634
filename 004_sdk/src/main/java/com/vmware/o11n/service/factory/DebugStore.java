package com.vmware.o11n.service.factory;

import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.debugger.DebugOptions;
import ch.dunes.model.debugger.ScriptSlotEntry;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.workflow.engine.mbean.WorkflowEngine;
import ch.dunes.workflow.engine.mbean.helper.DebuggerWorkflowHandler;

import com.vmware.o11n.model.support.WorkflowExecutionSecurityContext;
import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;
import com.vmware.o11n.service.workflow.runtime.IDebugger;

import java.util.Collection;
import java.util.List;

/**
 * The repository's debugger calls, served by the server's debugger. Breakpoints belong to the
 * session the caller's session was forked from (as the debugged runs look them up); the calls on
 * a run take the id of its workflow token and act on the debug location the run is suspended at.
 */
public class DebugStore {

	private final IDebugger m_debugger;
	private final VcoSecurityService m_security;

	public DebugStore(IDebugger debugger, VcoSecurityService security) {
		m_debugger = debugger;
		m_security = security;
	}

	/**
	 * Whether the scripts of the runs go through the script debugger, which stops them at the
	 * breakpoints of their lines.
	 */
	public void setDebugMode(boolean enable) {
		m_debugger.setDebugMode(String.valueOf(enable));
	}

	/**
	 * @param elementName
	 *            the item; a breakpoint on an item suspends the run before the item, and in debug
	 *            mode its script before the given line too
	 * @param lineNumber
	 *            the line of the item's script, counted from 0
	 */
	public Breakpoint addBreakpoint(String workflowId, String elementName, int lineNumber) throws DunesServerException {
		return m_debugger.addBreakpoint(session(), workflowId, elementName, lineNumber);
	}

	/**
	 * @return the session's breakpoint of that id, null when it has none
	 */
	public Breakpoint getBreakpoint(String breakpointId) throws DunesServerException {
		return m_debugger.retrieveBreakpoint(session(), breakpointId);
	}

	/**
	 * @return the session's breakpoints, null when it has none
	 */
	public List<Breakpoint> getAllBreakpoints() throws DunesServerException {
		return m_debugger.retrieveAllBreakpoints(session());
	}

	/**
	 * @return the session's breakpoints on the workflow, null when it has none
	 */
	public List<Breakpoint> getBreakpointsForWorkflow(String workflowId) throws DunesServerException {
		return m_debugger.retrieveBreakpoints(session(), workflowId);
	}

	public void removeBreakpoint(String breakpointId) throws DunesServerException {
		m_debugger.removeBreakpoint(session(), breakpointId);
	}

	public void removeAllBreakpoints() throws DunesServerException {
		m_debugger.removeAllBreakpoints(session());
	}

	public void enableBreakpoint(String breakpointId) throws DunesServerException {
		m_debugger.enableBreakpoint(session(), breakpointId);
	}

	/**
	 * A disabled breakpoint stays in the lists but no longer suspends the runs.
	 */
	public void disableBreakpoint(String breakpointId) throws DunesServerException {
		m_debugger.disableBreakpoint(session(), breakpointId);
	}

	/**
	 * Runs the workflow under the debugger, as the given user or, without one, as the current
	 * user.
	 */
	public WorkflowToken debugWorkflow(Workflow workflow, Collection inputAttrs, IUserToken userToken,
			DebugOptions debugOptions) throws DunesServerException {
		IVcoUserToken current = VSOFactoryStore.currentUser();
		WorkflowExecutionSecurityContext context = new WorkflowExecutionSecurityContext(
				userToken != null ? userToken : current, current.getSessionId(), null);
		return Bootstrap.getBean(WorkflowEngine.class).debugNewWorkflow(workflow.getId(), inputAttrs, context,
				debugOptions);
	}

	/**
	 * @return the run's debug location: where it is suspended, or the script it runs in debug
	 *         mode; null when it has none
	 */
	public DebugLocation getDebugLocation(String workflowTokenId) throws DunesServerException {
		return m_debugger.retrieveDebugLocation(workflowTokenId);
	}

	/**
	 * @return the debug locations of all the runs, null when there are none
	 */
	public List<DebugLocation> getAllDebugLocations() throws DunesServerException {
		return m_debugger.retrieveAllDebugLocations();
	}

	/**
	 * @param rootScriptSlotEntryId
	 *            the entry whose children are wanted, null for the variables of the script
	 */
	public List<ScriptSlotEntry> getScriptSlotEntries(String workflowTokenId, String rootScriptSlotEntryId)
			throws DunesServerException {
		return m_debugger.getScriptSlotEntries(location(workflowTokenId), rootScriptSlotEntryId);
	}

	public String evalScript(String workflowTokenId, String code) throws DunesServerException {
		return m_debugger.evalScript(location(workflowTokenId), code);
	}

	public void resume(String workflowTokenId) throws DunesServerException {
		m_debugger.resume(location(workflowTokenId));
	}

	public void suspend(String workflowTokenId) throws DunesServerException {
		m_debugger.suspend(location(workflowTokenId));
	}

	public void stepInto(String workflowTokenId) throws DunesServerException {
		m_debugger.stepInto(location(workflowTokenId));
	}

	public void stepOver(String workflowTokenId) throws DunesServerException {
		m_debugger.stepOver(location(workflowTokenId));
	}

	public void stepReturn(String workflowTokenId) throws DunesServerException {
		m_debugger.stepReturn(location(workflowTokenId));
	}

	/**
	 * The run suspended before an item goes on with the given values of its attributes.
	 */
	public void applyAttributes(String workflowTokenId, Collection<WorkflowTokenAttribute> attributes)
			throws DunesServerException {
		m_debugger.applyAttributes(location(workflowTokenId), attributes);
	}

	/**
	 * @throws DunesServerException
	 *             when the run has no debug location
	 */
	private String location(String workflowTokenId) throws DunesServerException {
		DebugLocation location = m_debugger.retrieveDebugLocation(workflowTokenId);
		if (location == null) {
			throw new DunesServerException("The run '" + workflowTokenId + "' is not under the debugger");
		}
		return location.getId();
	}

	private String session() throws DunesServerException {
		return DebuggerWorkflowHandler.getOriginatorSessionId(m_security, VSOFactoryStore.currentUser().getSessionId());
	}
}
