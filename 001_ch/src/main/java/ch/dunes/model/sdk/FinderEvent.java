package ch.dunes.model.sdk;

import java.io.Serializable;

/**
 * <code>FinderEvent</code> names an event (trigger or gauge) that objects
 * of a finder type can raise; policies listen to it by name.
 */
public class FinderEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	// name the policies use to listen to the event
	private final String m_eventName;

	public FinderEvent(String eventName)
	{
		m_eventName = eventName;
	}

	/**
	 * @return the name of the event
	 */
	public String getEventName()
	{
		return m_eventName;
	}
}
