/*
 * Adds a trigger name and a Properties map to the base policy event, both set by the constructor;
 * the map may be null.
 */
package ch.dunes.scripting.event;

import java.util.Properties;

public class PolicyEventTrigger extends PolicyEvent {
  
  public String triggerName;
  public Properties properties;
  
  public PolicyEventTrigger(String triggerName, Properties prop){
    this.triggerName = triggerName;
    this.properties = prop;
  }
  
}
