package ch.dunes.scripting.event;

/**
 * Base event holding a source and a timestamp and recording who consumed it; notifyStart restamps
 * the time and clears the consumer so the event can be reused.
 */
public class PolicyEvent {
  private String consumer = null;
  
  public Object source;
  public long when = System.currentTimeMillis();
  
  public PolicyEvent(){
  }
  
  public void notifyStart() {
    when = System.currentTimeMillis();
    consumer = null;
  }
  
  public void consume(String owner) {
    // null means it's been consumed by the system.
    if (owner == null) {
      owner = "Systme";
    }
    this.consumer = owner;
  }
  
  /**
   * This is true once consume has run, until notifyStart clears it.
   */
  public boolean isConsumed(){
    return (consumer != null);
  }
  
  public String getConsumer() {
	    return consumer;
  }  
  
}
