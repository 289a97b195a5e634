package ch.dunes.model.dunes;

/**
 * Descriptor of a trigger event.
 *
 */
public class PolicyTriggerEventDescriptor extends PolicyEventDescriptor {
	
    /**
     * Constructor.
     * @param name of the event
     */
    public PolicyTriggerEventDescriptor(String name) { 
        // Adds nothing to the base descriptor; the type alone marks the event as a trigger.
        super(name);
    }
	
}
