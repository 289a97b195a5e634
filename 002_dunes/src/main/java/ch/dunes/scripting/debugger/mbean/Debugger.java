/*
 * Keeps the debugger's state in memory and routes debugger commands. Breakpoints are kept per
 * session, and within a session they are grouped by workflow id. Debug locations are keyed by
 * workflow token id, and a DebugControl is registered under each location's own generated id.
 * Command methods such as resume, the step methods, evalScript and applyAttributes look up the
 * control by location id and delegate to it. They throw when no control is registered. A control
 * becomes reachable only after addDebugLocationWithControl and stops being reachable after
 * removeDebugLocationWithControl, so callers must keep those calls paired.
 */
package ch.dunes.scripting.debugger.mbean;

import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.DebugControl;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.debugger.ScriptSlotEntry;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.service.workflow.runtime.IDebugger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Debugger implements IDebugger{

  /**
   * Breakpoints for one session, grouped by workflow id; each group is a plain ArrayList inside a
   * synchronized map.
   */
  private static class SessionBreakpointsHolder{
    
    private final Map<String,Collection<Breakpoint>> breakpoints;
    
    public SessionBreakpointsHolder(){
      breakpoints = Collections.synchronizedMap(new HashMap<String,Collection<Breakpoint>>());
    }
    
    public Breakpoint addBreakpoint(String workflowId, String elementName, int lineNumber) throws DunesServerException{
      
      // Each new breakpoint gets a random UUID id and starts enabled, but the private
      // addBreakpoint may return an existing one instead.
      Breakpoint bp = new Breakpoint(UUID.randomUUID().toString());
      
      bp.setWorkflowId(workflowId);
      bp.setElementName(elementName);
      bp.setLineNumber(lineNumber);
      bp.enableBreakpoint();
      
      return addBreakpoint(bp);
    }
    
    public Breakpoint retrieveBreakpoint(String breakpointId){
      
      // Linear search over every workflow group; returns null when no breakpoint in this session
      // has the id.
      for(Collection<Breakpoint> breakpointsCollection : breakpoints.values()){
        for(Breakpoint bp : breakpointsCollection){
          if(bp.getId().equals(breakpointId)){
            return bp;
          }
        }
      }
      
      return null;
    }
    
    public List<Breakpoint> retrieveAllBreakpoints() throws DunesServerException{
      
      List<Breakpoint> retList = null;
      
      Collection<Collection<Breakpoint>> col = breakpoints.values();
      // Returns null only when no workflow group exists; if groups exist but all were emptied by
      // removeBreakpoint, the result is an empty list.
      if((col != null) && (col.size() > 0)){
        retList = new ArrayList<Breakpoint>();
        for(Collection<Breakpoint> currList : col){
          retList.addAll(currList);
        }
      }
      
      return retList;
    }
    
    public List<Breakpoint> retrieveBreakpoints(String dunesObjectId) throws DunesServerException{

      List<Breakpoint> retList = null; 
      
      Collection<Breakpoint> col = breakpoints.get(dunesObjectId);      
      // Null for an unknown workflow or an empty group; otherwise a fresh copy, so callers can
      // modify it without touching the holder.
      if((col != null) && (col.size() > 0)){
        retList = new ArrayList<Breakpoint>();
        for(Breakpoint breakpoint : col){
          retList.add(breakpoint);
        }
      }
      
      return retList;
    }
    
    public List<Breakpoint> retrieveBreakpoints(String dunesObjectId, String elementName) throws DunesServerException{

      List<Breakpoint> retList = null; 
      
      Collection<Breakpoint> col = breakpoints.get(dunesObjectId);      
      if((col != null) && (col.size() > 0)){
        retList = new ArrayList<Breakpoint>();
        for(Breakpoint breakpoint : col){
          // A breakpoint with no element name matches every element, so the result holds those
          // plus exact name matches; with elementName null, only the unnamed ones are returned.
          if (breakpoint.getElementName() == null)  {
              retList.add(breakpoint);
          }else if(breakpoint.getElementName().equals(elementName)){
              retList.add(breakpoint);
          }
        }
      }
      
      return retList;
    }
    
    public void removeBreakpoint(String breakpointId) throws DunesServerException{
      
      Set<String> keys = breakpoints.keySet();
      if((keys != null) && (keys.size() > 0)){
        for(String key : keys){
          Collection<Breakpoint> bps = breakpoints.get(key);
          for(Breakpoint bp : bps ){
            // Returning right after the removal means the for-each iterator is never advanced past
            // a structural change, which would otherwise throw ConcurrentModificationException.
            // The workflow key stays in the map even if its group becomes empty.
            if(bp.getId().equals(breakpointId)){
              bps.remove(bp);
              return;
            }
          }
        }
      }
    }
    
    public void removeAllBreakpoints() throws DunesServerException{
      breakpoints.clear();
    }
    
    public void removeBreakpointsForWorkflow(String workflowId) throws DunesServerException{
      // Drops the whole group for the workflow; other workflows in the session are untouched.
      breakpoints.remove(workflowId);
    }
    
    public void enableBreakpoint(String breakpointId) throws DunesServerException{
      
      // The id must exist in this session; retrieveBreakpoint returns null otherwise.
      Breakpoint bp = retrieveBreakpoint(breakpointId);
      
      bp.enableBreakpoint();
    }
    
    public void disableBreakpoint(String breakpointId) throws DunesServerException{
                  
      Breakpoint bp = retrieveBreakpoint(breakpointId);
      
      bp.disableBreakpoint();
    }
    
    private Breakpoint addBreakpoint(Breakpoint bp){
     
      Collection<Breakpoint> bps = breakpoints.get(bp.getWorkflowId());
      if (bps != null){
        for(Breakpoint currBp : bps){
          if((currBp.elementName == null ? bp.getElementName() == null : currBp.elementName.equals(bp.getElementName())) && currBp.lineNumber == bp.lineNumber){
            currBp.enableBreakpoint();
            return currBp;
          }
        }
        
        bps.add(bp);
        return bp;
      }
      
      // The first breakpoint for a workflow creates its group.
      ArrayList<Breakpoint> newBps = new ArrayList<Breakpoint>();
      newBps.add(bp);
      
      breakpoints.put(bp.getWorkflowId(), newBps);
      
      return bp;
    }
  }
  
  /**
   * Session id to that session's breakpoints; holders are created on demand by addBreakpoint.
   */
  private final Map<String,SessionBreakpointsHolder> sessionBreakpointHolders;
  
  /**
   * Keyed by workflow token id, not by the location's own id.
   */
  private final Map<String,DebugLocation> debugLocations;
  
  /**
   * Keyed by DebugLocation id, which is how the command methods find the control to call.
   */
  private final Map<String,DebugControl> debugControls;
  
  /**
   * Stored and returned as given; nothing in this class reads it.
   */
  private String debugMode = "false";

  public Debugger(){
    sessionBreakpointHolders = Collections.synchronizedMap(new HashMap<String,SessionBreakpointsHolder>());
    
    debugLocations = Collections.synchronizedMap(new HashMap<String,DebugLocation>());
    
    debugControls = Collections.synchronizedMap(new HashMap<String,DebugControl>());
  }
  
  public Breakpoint addBreakpoint(String sessionId, String workflowId, String elementName, int lineNumber) throws DunesServerException {
    
    SessionBreakpointsHolder holder = getOrCreateBreakpointsHolder(sessionId);
    
    return holder.addBreakpoint(workflowId, elementName, lineNumber);
  }
  
  public Breakpoint retrieveBreakpoint(String sessionId, String breakpointId){
    
    // The retrieve methods return null for an unknown session rather than creating a holder, so
    // callers must check for null.
    SessionBreakpointsHolder holder = sessionBreakpointHolders.get(sessionId);
    if(holder != null){
      return holder.retrieveBreakpoint(breakpointId);
    }
    
    return null;
  }
  
  public List<Breakpoint> retrieveAllBreakpoints(String sessionId) throws DunesServerException{
    
    SessionBreakpointsHolder holder = sessionBreakpointHolders.get(sessionId);
    if(holder != null){
      return holder.retrieveAllBreakpoints();
    }
    
    return null;
  }
  
  public  List<Breakpoint> retrieveBreakpoints(String sessionId, String dunesObjectId) throws DunesServerException{
    
    SessionBreakpointsHolder holder = sessionBreakpointHolders.get(sessionId);
    if(holder != null){
      return holder.retrieveBreakpoints(dunesObjectId);
    }
    
    return null;
  }
  
  public List<Breakpoint> retrieveBreakpoints(String sessionId, String dunesObjectId, String elementName)  throws DunesServerException{
      
      SessionBreakpointsHolder holder = sessionBreakpointHolders.get(sessionId);
      if(holder != null){
        return holder.retrieveBreakpoints(dunesObjectId, elementName);
      }
      
      return null;
  }
  
  public void removeBreakpoint(String sessionId, String breakpointId) throws DunesServerException{
    
    SessionBreakpointsHolder holder = sessionBreakpointHolders.get(sessionId);
    if(holder != null){
      holder.removeBreakpoint(breakpointId);
    }
  }
  
  public void removeAllBreakpoints(String sessionId) throws DunesServerException{
    
    SessionBreakpointsHolder holder = sessionBreakpointHolders.get(sessionId);
    if(holder != null){
      holder.removeAllBreakpoints();
      
      // The holder itself is dropped too, so the session's next addBreakpoint starts a new holder.
      sessionBreakpointHolders.remove(sessionId);
    }
  }
  
  public void removeBreakpointsForWorkflow(String workflowId) throws DunesServerException{
    
    // Applies across all sessions, so every session's breakpoints for the workflow are removed.
    for(SessionBreakpointsHolder holder : sessionBreakpointHolders.values()){
      holder.removeBreakpointsForWorkflow(workflowId);
    }
  }
  
  public void enableBreakpoint(String sessionId, String breakpointId) throws DunesServerException{
    
    SessionBreakpointsHolder holder = sessionBreakpointHolders.get(sessionId);
    if(holder != null){
      holder.enableBreakpoint(breakpointId);
    }
  }
  
  public void disableBreakpoint(String sessionId, String breakpointId) throws DunesServerException{
                  
    SessionBreakpointsHolder holder = sessionBreakpointHolders.get(sessionId);
    if(holder != null){
      holder.disableBreakpoint(breakpointId);
    }
  }
  
  public List<DebugLocation> retrieveAllDebugLocations() throws DunesServerException{
    
    List<DebugLocation> retList = null;
    
    // Iterating a view of a Collections.synchronizedMap requires holding the map's lock; the copy
    // lets callers iterate without it. Null means there are no locations.
    synchronized(debugLocations){
      Collection<DebugLocation> col = debugLocations.values();
      if((col != null) && (col.size() > 0)){
        retList = new ArrayList<DebugLocation>();
        retList.addAll(col);
      }
    }
    
    return retList;
  }
  
  public DebugLocation retrieveDebugLocation(String workflowTokenId) throws DunesServerException{
    
    DebugLocation location;
    synchronized(debugLocations){
      location = debugLocations.get(workflowTokenId);
    }
    
    return location;
  }

  public DebugLocation addDebugLocation(String workflowTokenId, String dunesObjectId, String dunesObjectType, String elementName, int lineNumber) throws DunesServerException {
    
    DebugLocation debugLoc = null;
    
    synchronized(debugLocations){
      if(debugLocations.containsKey(dunesObjectId)){
        throw new DunesServerException("DebugLocation for object '" + dunesObjectType + ":" + dunesObjectId + "' already exists");
      }
    
      // The location gets its own random id, separate from the token id, and that id is what
      // debugControls and the command methods use.
      debugLoc = new DebugLocation(UUID.randomUUID().toString());
      debugLoc.setWorkflowTokenId(workflowTokenId);
      debugLoc.setDunesObjectId(dunesObjectId);
      debugLoc.setDunesObjectType(dunesObjectType);
      debugLoc.setElementName(elementName);
      debugLoc.setLineNumber(lineNumber);
    
      // Stored under the token id, which is how retrieveDebugLocation and
      // removeDebugLocationWithControl find it.
      debugLocations.put(workflowTokenId, debugLoc);
    }
    
    return debugLoc;
  }
  
  public DebugLocation addDebugLocationWithControl(String workflowTokenId, String dunesObjectId, String dunesObjectType, String elementName, int lineNumber, DebugControl debugControl) throws DunesServerException{
    
    // The control is registered after the location lock is released, so another thread can briefly
    // see the location without its control.
    DebugLocation debugLocation = addDebugLocation(workflowTokenId, dunesObjectId, dunesObjectType, elementName, lineNumber);
    
    addDebugControl(debugLocation.getId(), debugControl);
    
    return debugLocation;
  }
  
  public void removeDebugLocationWithControl(String debugLocationId) throws DunesServerException{
    
    synchronized(debugLocations){
      
      Collection<DebugLocation> locs = debugLocations.values();
      if((locs != null) && (locs.size() > 0)){
        
        // The map is keyed by token id, so a lookup by location id has to scan. The control is
        // removed first, and break stops iteration right after the map changes. This method takes
        // the debugControls lock while it holds the debugLocations lock.
        for(DebugLocation loc : locs ){
          if (loc.getId().equals(debugLocationId)) {
            removeDebugControl(debugLocationId);
            debugLocations.remove(loc.getWorkflowTokenId());
            break;
          }
        }
      }
    }
  }
  
  public void removeAllDebugLocations() throws DunesServerException{
    
    // The two maps are cleared under separate locks, one after the other, not as a single atomic
    // step.
    synchronized(debugControls){
      debugControls.clear();
    }
    
    synchronized(debugLocations){
      debugLocations.clear();
    }
  }
  
  public DebugControl retrieveDebugControl(String debugLocationId)throws DunesServerException{
    
    DebugControl control;
    
    synchronized(debugControls){
      control = debugControls.get(debugLocationId);
    }
    
    return control;
  }

  public void addDebugControl(String debugLocationId, DebugControl debugControl) throws DunesServerException {
    
    synchronized(debugControls){
      debugControls.put(debugLocationId, debugControl);
    }
  }
  
  public void removeDebugControl(String debugLocationId) throws DunesServerException{
    
    synchronized(debugControls){
      debugControls.remove(debugLocationId);
    }
  }
  
  public void resume(String debugLocationId) throws DunesServerException{
    
    // Every command method follows this pattern: find the control registered for the location id,
    // delegate the action to it, and throw DunesServerException naming the action if none is
    // registered.
    DebugControl scriptingDebugger = retrieveDebugControl(debugLocationId);
    if(scriptingDebugger != null){
      scriptingDebugger.resume();
    }
    else{
      throw new DunesServerException("Can't find scripting debugger, unable to resume");
    }
  }
  
  public void suspend(String debugLocationId) throws DunesServerException{
      
    DebugControl scriptingDebugger = retrieveDebugControl(debugLocationId);
    if(scriptingDebugger != null){
      scriptingDebugger.suspend();
    }
    else{
      throw new DunesServerException("Can't find scripting debugger, unable to suspend");
    }
  }
  
  public void stepInto(String debugLocationId) throws DunesServerException{
    
    DebugControl scriptingDebugger = retrieveDebugControl(debugLocationId);
    if(scriptingDebugger != null){
      scriptingDebugger.stepInto();
    }
    else{
      throw new DunesServerException("Can't find scripting debugger, unable to stepInto");
    }
  }
  
  public void stepOver(String debugLocationId) throws DunesServerException{
    
    DebugControl scriptingDebugger = retrieveDebugControl(debugLocationId);
    if(scriptingDebugger != null){
      scriptingDebugger.stepOver();
    }
    else{
      throw new DunesServerException("Can't find scripting debugger, unable to stepOver");
    }
  }
  
  public void stepReturn(String debugLocationId) throws DunesServerException{
    
    DebugControl scriptingDebugger = retrieveDebugControl(debugLocationId);
    if(scriptingDebugger != null){
      scriptingDebugger.stepReturn();
    }
    else{
      throw new DunesServerException("Can't find scripting debugger, unable to stepReturn");
    }
  }
  
  public String evalScript(String debugLocationId, String script) throws DunesServerException{
    
    DebugControl scriptingDebugger = retrieveDebugControl(debugLocationId);
    if(scriptingDebugger != null){
      // Returns whatever the control's evalScript yields for the script.
      return scriptingDebugger.evalScript(script);
    }
    else{
      throw new DunesServerException("Can't find scripting debugger, unable to eval script");
    }
  }

  public void applyAttributes(String debugLocationId, Collection<WorkflowTokenAttribute> attributes) throws DunesServerException{
    
    DebugControl scriptingDebugger = retrieveDebugControl(debugLocationId);
    if(scriptingDebugger != null){
      scriptingDebugger.applyAttributes(attributes);
    }
    else{
      throw new DunesServerException("Can't find scripting debugger, unable to apply attributes");
    }
  }
  
  public List<ScriptSlotEntry> getScriptSlotEntries(String debugLocationId, String rootScriptSlotEntryId) throws DunesServerException {
    
    DebugControl scriptingDebugger = retrieveDebugControl(debugLocationId);
    if(scriptingDebugger != null){
      // The location id is passed through along with the root entry id.
      return scriptingDebugger.getScriptSlotEntries(debugLocationId, rootScriptSlotEntryId);
    }
    else{
      throw new DunesServerException("Can't find scripting debugger, unable to get script slot entries");
    }
  }
  
  public String getDebugMode() {
    return debugMode;
  }

  public void setDebugMode(String value) {
    debugMode = value;
  }

  private SessionBreakpointsHolder getOrCreateBreakpointsHolder(String sessionId){
    
    SessionBreakpointsHolder holder;
    
    // A session's first breakpoint creates and registers an empty holder; only addBreakpoint comes
    // through here.
    if(sessionBreakpointHolders.containsKey(sessionId)){
      holder = sessionBreakpointHolders.get(sessionId);
    }
    else{
      holder = new SessionBreakpointsHolder();
      sessionBreakpointHolders.put(sessionId, holder);
    }
    
    return holder;
  }
}
