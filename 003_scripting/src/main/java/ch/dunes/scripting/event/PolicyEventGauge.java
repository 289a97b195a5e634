/*
 * Adds a measurement key, a device name and a numeric value to the base policy event.
 */
package ch.dunes.scripting.event;

public class PolicyEventGauge extends PolicyEvent {
    public String key;
    public String device;
    public double value;
}
