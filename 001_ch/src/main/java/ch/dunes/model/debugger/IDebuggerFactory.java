package ch.dunes.model.debugger;

import ch.dunes.model.annotation.VSOAllowedServerMode;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.annotation.VSOServerMode;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.IUserToken;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

/**
 * Factory to interact with the server.
 * Debugger related methods.
 */
public interface IDebuggerFactory {

    /**
     * Adds a breakpoint to the server.
     * @param workflowId the workflow id
     * @param elementName the element name
     * @param lineNumber the line number
     * @return a new Breakpoint that has been added
     * @throws RemoteException if anything happens on RMI level
     * @throws DunesServerException if anything happens on dunes level
     */
	@VSOMethodId("addBreakpoint")
	@VSOAllowedServerMode(VSOServerMode.SERVER)	
	public Breakpoint addBreakpoint(String workflowId, String elementName, int lineNumber) throws RemoteException, DunesServerException;

	
    /**
     * Gets a breakpoint from the server.
     * @param breakpointId the Id of the breakpoint to retrieve
     * @return a breakpoint with the given id
     * @throws RemoteException if anything happens on RMI level
     * @throws DunesServerException if anything happens on dunes level
     */
	@VSOMethodId("getBreakpoint")
	@VSOAllowedServerMode(VSOServerMode.SERVER)	
	public Breakpoint getBreakpoint(String breakpointId) throws RemoteException, DunesServerException;

	
    /**
     * Returns all breakpoints from the server.
     * @return a list with all breakpoints
     * @throws RemoteException if anything happens on RMI level
     * @throws DunesServerException if anything happens on dunes level
     */
	@VSOMethodId("getAllBreakpoints")
	@VSOAllowedServerMode(VSOServerMode.SERVER)	
	public List<Breakpoint> getAllBreakpoints() throws RemoteException, DunesServerException;

	
    /**
     * Returns all breakpoints for a specific workflow.
     * @param workflowId the workflow id
     * @return a list with all breakpoints for a specific workflow
     * @throws RemoteException if anything happens on RMI level
     * @throws DunesServerException if anything happens on dunes level
     */
	@VSOMethodId("getBreakpointsForWorkflow")
	@VSOAllowedServerMode(VSOServerMode.SERVER)	
	public List<Breakpoint> getBreakpointsForWorkflow(String workflowId) throws RemoteException, DunesServerException;

	
    /**
     * Removes a breakpoint from the server.
     * @param breakpointId the id of the breakpoint to remove
     * @throws RemoteException if anything happens on RMI level
     * @throws DunesServerException if anything happens on dunes level
     */
    @VSOMethodId("removeBreakpoint")
    @VSOAllowedServerMode(VSOServerMode.SERVER) 
    public void removeBreakpoint(String breakpointId) throws RemoteException, DunesServerException;
	
    /**
     * Removes all breakpoints from the server.
     * @throws RemoteException if anything happens on RMI level
     * @throws DunesServerException if anything happens on dunes level
     */
    @VSOMethodId("removeAllBreakpoints")
    @VSOAllowedServerMode(VSOServerMode.SERVER) 
    public void removeAllBreakpoints() throws RemoteException, DunesServerException;

    /**
     * Enables a breakpoint from the server.
     * @param breakpointId the id of the breakpoint to enable
     * @throws RemoteException if anything happens on RMI level
     * @throws DunesServerException if anything happens on dunes level
     */
	@VSOMethodId("enableBreakpoint")
	@VSOAllowedServerMode(VSOServerMode.SERVER)	
    public void enableBreakpoint(String breakpointId) throws RemoteException, DunesServerException;
	
	
    /**
     * Disables a breakpoint from the server.
     * @param breakpointId the id of the breakpoint to disable
     * @throws RemoteException if anything happens on RMI level
     * @throws DunesServerException if anything happens on dunes level
     */
	@VSOMethodId("disableBreakpoint")
	@VSOAllowedServerMode(VSOServerMode.SERVER) 
	public void disableBreakpoint(String breakpointId) throws RemoteException, DunesServerException;

	
    /**
     * Returns all debug locations from the server.
     * @return a list with all debug locations
     * @throws RemoteException if anything happens on RMI level
     * @throws DunesServerException if anything happens on dunes level
     */
	@VSOMethodId("getAllDebugLocations")
    @VSOAllowedServerMode
    public List<DebugLocation> getAllDebugLocations() throws RemoteException, DunesServerException;

	
    /**
     * Gets a debug location from the server.
     * @param debugLocationId the Id of the debug location to retrieve
     * @return a debug location with the given id
     * @throws RemoteException if anything happens on RMI level
     * @throws DunesServerException if anything happens on dunes level
     */
	@VSOMethodId("getDebugLocation")
    @VSOAllowedServerMode
    public DebugLocation getDebugLocation(String debugLocationId) throws RemoteException, DunesServerException;

    /**
     * Returns the script slot entries of one element within the run identified by workflowTokenId.
     */
    @VSOMethodId("getScriptSlotEntries")
    @VSOAllowedServerMode(VSOServerMode.SERVER)
	public List<ScriptSlotEntry> getScriptSlotEntries(String workflowTokenId, String elementName) throws RemoteException, DunesServerException;

    /**
     * Runs the workflow with the given inputs for userToken and returns the token of the new run.
     * Its id is what the per-run methods below take. debugOptions sets whether debugging is
     * enabled and whether nested workflows suspend.
     */
    @VSOMethodId("debugWorkflow")
    @VSOAllowedServerMode(VSOServerMode.SERVER)
    public WorkflowToken debugWorkflow(Workflow workflow, Collection inputAttrs, IUserToken userToken, DebugOptions debugOptions) throws RemoteException, DunesServerException;
    
    /**
     * The resume, suspend and step methods act on the run identified by workflowTokenId and, like
     * the breakpoint methods, are allowed only in SERVER mode.
     */
    @VSOMethodId("resume")
    @VSOAllowedServerMode(VSOServerMode.SERVER)
	public void resume(String workflowTokenId) throws RemoteException, DunesServerException;

    @VSOMethodId("suspend")
    @VSOAllowedServerMode(VSOServerMode.SERVER)
	public void suspend(String workflowTokenId) throws RemoteException, DunesServerException;

	/**
	 * stepInto, stepOver and stepReturn mirror DebugControl but take the token id explicitly,
	 * since this interface is not bound to one run.
	 */
	@VSOMethodId("stepInto")
	@VSOAllowedServerMode(VSOServerMode.SERVER)
	public void stepInto(String workflowTokenId) throws RemoteException, DunesServerException;

	@VSOMethodId("stepOver")
	@VSOAllowedServerMode(VSOServerMode.SERVER)
	public void stepOver(String workflowTokenId) throws RemoteException, DunesServerException;

	@VSOMethodId("stepReturn")
	@VSOAllowedServerMode(VSOServerMode.SERVER)
	public void stepReturn(String workflowTokenId) throws RemoteException, DunesServerException;

	/**
	 * Evaluates code in the context of the given run and returns the result as a string.
	 */
	@VSOMethodId("evalScript")
	@VSOAllowedServerMode(VSOServerMode.SERVER)
	public String evalScript(String workflowTokenId, String code) throws RemoteException, DunesServerException;

	/**
	 * Applies the given attribute values to the run identified by workflowTokenId.
	 */
	@VSOMethodId("applyAttributes")
	@VSOAllowedServerMode(VSOServerMode.SERVER)
	public void applyAttributes(String workflowTokenId, Collection<WorkflowTokenAttribute> attributes) throws RemoteException, DunesServerException;

}
