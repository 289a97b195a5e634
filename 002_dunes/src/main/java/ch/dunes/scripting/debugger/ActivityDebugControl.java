/*
 * Holds a workflow task for the debugger. onEnter registers a debug location with the IDebugger
 * bean, naming this object as its control, then queues the execution unit and blocks in the
 * inherited waitForNext. It removes the location when the wait ends. A synchronized map records,
 * per execution id, whether that execution should suspend.
 */
package ch.dunes.scripting.debugger;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.debugger.ScriptSlotEntry;
import ch.dunes.scripting.common.ScriptInterruptedException;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.service.spring.bootstrap.Bootstrap;
import com.vmware.o11n.service.workflow.runtime.IDebugger;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityDebugControl extends AbstractDebugControl{
  
  private final IDebugger debugger;
  
  private final Map<String, Boolean> executionToDebugSuspend = Collections.synchronizedMap(new HashMap<String,Boolean>());
  
  public ActivityDebugControl(){
    // The IDebugger is fetched once from the Spring bootstrap, so the bean must exist when this
    // object is constructed.
    debugger = Bootstrap.getBean(IDebugger.class);
  }
  
  public void onEnter(String workflowTokenId, String workflowId, String taskName, DebuggerExectuionUnit unit) throws DunesServerException{
    
    // Registered before waiting, so commands sent to the debugger for this location id reach this
    // control while the thread is blocked.
    initDebugLocation(workflowTokenId, workflowId, taskName);
    
    addDebuggerUnit(unit);
    
    try {
      waitForNext();
    } catch (InterruptedException e) {
      // The interrupt becomes a ScriptInterruptedException; the queued unit and the location are
      // removed first.
      IgnoredException.ignore(e);
      debuggersUnits.remove(unit);
      clearDebugLocation();
      throw new ScriptInterruptedException("Thread interrupted.");
    }
    
    clearDebugLocation();
  }

  private void initDebugLocation(String workflowTokenId, String workflowId, String taskName) throws DunesServerException {
    debugLocation = debugger.addDebugLocationWithControl(workflowTokenId, workflowId, "Workflow", taskName, 0, this);
  }
  
  private void clearDebugLocation() throws DunesServerException{
    
    debugger.removeDebugLocationWithControl(debugLocation.getId());
    debugLocation = null;
  }
  
  @Override
  public List<ScriptSlotEntry> getScriptSlotEntries(String debugLocationId, String scriptSlotEntryId){
    return null;
  }  
    
  @Override
  public String evalScript(String script){
    return null;
  }
  
  public void addSuspendOnExecution(String execution, boolean shouldSuspend){
    executionToDebugSuspend.put(execution, shouldSuspend);
  }
  
  public boolean getSuspendOnExecution(String execution){
    // False both for an execution never added and for one added with false.
    return executionToDebugSuspend.containsKey(execution) && executionToDebugSuspend.get(execution).booleanValue() ;
  }
  
  public void clearSuspendOnExecution(){
    executionToDebugSuspend.clear();
  }
  
  public void removeSuspendOnExecution(String executionId){
    executionToDebugSuspend.remove(executionId);
  }
  
  protected boolean isConditionToWaitMet(){
    // True while at least one unit is queued and the current location is not flagged suspended;
    // relies on onEnter having set debugLocation.
    return debuggersUnits.size() > 0 && !debugLocation.getSuspended();
  }
}
