/*
 * Lets an object hold PolicyEventDescriptor entries: add or remove one, find one by name, or read
 * or replace the whole collection.
 */
package ch.dunes.model.dunes;

import java.util.Collection;

public interface IPolicyEventHolder 
{
	public void removeEvent(PolicyEventDescriptor eventDesc);

	public void addEvent(PolicyEventDescriptor event);

	public PolicyEventDescriptor getEventForName(final String eventName);

	public Collection<PolicyEventDescriptor> getEvents();

	public void setEvents(final Collection<PolicyEventDescriptor> events);

}
