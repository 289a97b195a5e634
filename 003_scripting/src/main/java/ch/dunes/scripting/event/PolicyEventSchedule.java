/*
 * Adds last and next run times in epoch milliseconds, and the script wrapper treats -1 as unset.
 */
package ch.dunes.scripting.event;

public class PolicyEventSchedule extends PolicyEvent {
  public long lastExecTime;
  public long nextExecTime;
}
