package ch.dunes.vso.sdk.policy;

import ch.dunes.model.sdk.FinderEvent;

/**
 * An event (trigger or gauge) that the objects of a finder can raise, as declared in the module
 * description; policies listen to it by name.
 */
public class SDKFinderEvent {

	private final String m_name;

	public SDKFinderEvent(String name) {
		m_name = name;
	}

	/**
	 * @return the event as clients see it
	 */
	public FinderEvent createFinderEvent() {
		return new FinderEvent(m_name);
	}
}
