/*
 * Coordinates a script or workflow thread paused in the debugger with debugger commands that
 * arrive on other threads. The paused thread calls waitForNext, which marks the shared
 * DebugLocation suspended. It then polls a private lock every 100 ms until the subclass's
 * isConditionToWaitMet holds, and runs queued execution units one at a time while the location
 * stays suspended. Each command method first clears every flag on the location, sets at most one,
 * and wakes the waiter through the same lock. The subclass must assign debugLocation before any
 * command or wait is called.
 */
package ch.dunes.scripting.debugger;

import ch.dunes.model.debugger.DebugControl;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.workflow.WorkflowTokenAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractDebugControl implements DebugControl {

  /**
   * Work handed to the paused thread: executeUnit runs on the thread blocked in waitForNext, and
   * getResult exposes what that run produced.
   */
  public static abstract class DebuggerExectuionUnit {
    
    public abstract Object getResult();
    
    public abstract void executeUnit();
  }
  
  /**
   * Used as a FIFO queue: addDebuggerUnit appends, and waitForNext takes index 0.
   */
  protected final List<DebuggerExectuionUnit> debuggersUnits = Collections.synchronizedList(new ArrayList<DebuggerExectuionUnit>());
  
  protected DebugLocation debugLocation = null;
  
  /**
   * Monitor used only for wait and notify between the command methods and waitForNext, separate
   * from the instance monitor taken by the synchronized command methods.
   */
  private final Object lock = new Object();
  
  private Collection<WorkflowTokenAttribute> attributesToApply;
  
  public synchronized void suspend(){
    
    clearDebugActions();
    
    debugLocation.setSuspended(true);
  }
  
  public synchronized void resume(){
      
    clearDebugActions();
    
    debugLocation.setSuspended(false);
      
    // Wakes the waiter at once instead of letting it sleep out its 100 ms timeout.
    synchronized(lock){
      lock.notify();
    }
  }
  
  public synchronized void stepInto(){
      
    clearDebugActions();
    
    debugLocation.setStepInto(true);
      
    synchronized(lock){
      lock.notify();
    }
  }
  
  public synchronized void stepOver(){
      
    clearDebugActions();
    
    debugLocation.setStepOver(true);
    
    synchronized(lock){
      lock.notify();
    }
  }
  
  public synchronized void stepReturn(){
    
    clearDebugActions();
    
    debugLocation.setStepReturn(true);
    
    synchronized(lock){
      lock.notify();
    }
  }
  
  @Override
  public void applyAttributes(Collection<WorkflowTokenAttribute> values){
    
    // Merges by attribute name, and later values win: existing {a:1, b:2} plus values {b:3} gives
    // {a:1, b:3}.
    if(attributesToApply != null){
      Map<String,WorkflowTokenAttribute> attributesMap = new HashMap<String,WorkflowTokenAttribute>();
      for(WorkflowTokenAttribute attr : attributesToApply){
        attributesMap.put(attr.getName(), attr);
      }
      
      for(WorkflowTokenAttribute attr : values){
        attributesMap.put(attr.getName(), attr);
      }
      
      attributesToApply = Collections.unmodifiableCollection(attributesMap.values());
    }
    else{
      // On the first call the caller's collection is wrapped as an unmodifiable view, so later
      // changes to it show through.
      attributesToApply = Collections.unmodifiableCollection(values);
    }
  }
  
  public DebugLocation getDebugLocation(){
    return debugLocation;
  }
  
  public Collection<WorkflowTokenAttribute> getAttributesToApply(){
    return attributesToApply;
  }
  
  public void addDebuggerUnit(DebuggerExectuionUnit unit){
    debuggersUnits.add(unit);
  }
  
  protected void waitForNext() throws InterruptedException{
    
    debugLocation.setSuspended(true);
    
    // The outer loop ends only once a command clears the suspended flag; the inner loop waits
    // until the subclass allows the next unit to run.
    while(debugLocation.getSuspended()){
      while(!isConditionToWaitMet()){
        synchronized(lock){
          // The timed wait rechecks the condition every 100 ms, so a notify that arrives before
          // the wait starts costs at most one timeout.
          lock.wait(100);
        }
      }
        
      if(debuggersUnits.size() > 0){
        DebuggerExectuionUnit unit = debuggersUnits.remove(0);
        
        unit.executeUnit();
      }
    }
  }
  
  protected abstract boolean isConditionToWaitMet();
  
  /**
   * Resets all four flags so that only the flag set by the calling command stays active.
   */
  private void clearDebugActions(){
    debugLocation.setSuspended(false);
    debugLocation.setStepInto(false);
    debugLocation.setStepOver(false);
    debugLocation.setStepReturn(false);
  }
}
