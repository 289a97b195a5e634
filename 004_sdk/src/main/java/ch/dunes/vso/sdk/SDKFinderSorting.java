package ch.dunes.vso.sdk;

/**
 * A default sorting of the objects a finder lists: by one of its attributes, ascending or not.
 */
public class SDKFinderSorting {

	private final String m_attributeName;
	private final boolean m_ascending;

	public SDKFinderSorting(String attributeName, boolean ascending) {
		m_attributeName = attributeName;
		m_ascending = ascending;
	}

	public String getAttributeName() {
		return m_attributeName;
	}

	public boolean isAscending() {
		return m_ascending;
	}
}
