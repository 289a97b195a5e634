package com.vmware.o11n.service.workflow.runtime;

import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.DebugControl;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.debugger.ScriptSlotEntry;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.DunesServerException;

import java.util.Collection;
import java.util.List;

/**
 * The server's workflow debugger: breakpoints kept per client session, the debug locations of the
 * suspended executions (one per workflow token) and the debug controls that resume, step and
 * inspect them. Client calls reach it through the repository's debugger methods.
 */
public interface IDebugger {

	Breakpoint addBreakpoint(String sessionId, String workflowId, String elementName, int lineNumber)
			throws DunesServerException;

	Breakpoint retrieveBreakpoint(String sessionId, String breakpointId);

	List<Breakpoint> retrieveAllBreakpoints(String sessionId) throws DunesServerException;

	/**
	 * @return the breakpoints the session set on the object, or null when there are none
	 */
	List<Breakpoint> retrieveBreakpoints(String sessionId, String dunesObjectId) throws DunesServerException;

	/**
	 * @return the breakpoints the session set on the element of the object (including those set on
	 *         the whole object), or null when there are none
	 */
	List<Breakpoint> retrieveBreakpoints(String sessionId, String dunesObjectId, String elementName)
			throws DunesServerException;

	void removeBreakpoint(String sessionId, String breakpointId) throws DunesServerException;

	void removeAllBreakpoints(String sessionId) throws DunesServerException;

	void removeBreakpointsForWorkflow(String workflowId) throws DunesServerException;

	void enableBreakpoint(String sessionId, String breakpointId) throws DunesServerException;

	void disableBreakpoint(String sessionId, String breakpointId) throws DunesServerException;

	List<DebugLocation> retrieveAllDebugLocations() throws DunesServerException;

	DebugLocation retrieveDebugLocation(String workflowTokenId) throws DunesServerException;

	DebugLocation addDebugLocation(String workflowTokenId, String dunesObjectId, String dunesObjectType,
			String elementName, int lineNumber) throws DunesServerException;

	DebugLocation addDebugLocationWithControl(String workflowTokenId, String dunesObjectId, String dunesObjectType,
			String elementName, int lineNumber, DebugControl debugControl) throws DunesServerException;

	void removeDebugLocationWithControl(String debugLocationId) throws DunesServerException;

	void removeAllDebugLocations() throws DunesServerException;

	DebugControl retrieveDebugControl(String debugLocationId) throws DunesServerException;

	void addDebugControl(String debugLocationId, DebugControl debugControl) throws DunesServerException;

	void removeDebugControl(String debugLocationId) throws DunesServerException;

	void resume(String debugLocationId) throws DunesServerException;

	void suspend(String debugLocationId) throws DunesServerException;

	void stepInto(String debugLocationId) throws DunesServerException;

	void stepOver(String debugLocationId) throws DunesServerException;

	void stepReturn(String debugLocationId) throws DunesServerException;

	String evalScript(String debugLocationId, String script) throws DunesServerException;

	void applyAttributes(String debugLocationId, Collection<WorkflowTokenAttribute> attributes)
			throws DunesServerException;

	List<ScriptSlotEntry> getScriptSlotEntries(String debugLocationId, String rootScriptSlotEntryId)
			throws DunesServerException;

	String getDebugMode();

	void setDebugMode(String value);
}
