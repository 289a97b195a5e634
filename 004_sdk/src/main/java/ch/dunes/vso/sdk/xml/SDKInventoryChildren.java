package ch.dunes.vso.sdk.xml;

import ch.dunes.vso.sdk.SDKFinder;

import java.util.Vector;

/**
 * The relations of a finder whose targets are shown as its children in the inventory, by relation
 * name, in the order they were linked. The virtual relation "CHILDREN" of the finder joins them.
 */
public class SDKInventoryChildren {

	/**
	 * Finder the relations belong to.
	 */
	private final SDKFinder m_finder;

	private final Vector<String> m_linkedRelations = new Vector<String>();

	public SDKInventoryChildren(SDKFinder finder) {
		m_finder = finder;
	}

	/**
	 * @return the live list of the linked relation names
	 */
	public Vector<String> getRlinkedRelations() {
		return m_linkedRelations;
	}

	/**
	 * A name already linked is not added twice.
	 */
	public void addLinkedRelationName(String relationName) {
		if (!m_linkedRelations.contains(relationName)) {
			m_linkedRelations.add(relationName);
		}
	}

	public void removeLinkedRelationName(String relationName) {
		m_linkedRelations.remove(relationName);
	}

	@Override
	public String toString() {
		return "SDKInventoryChildren[" + m_finder.getType() + " : " + m_linkedRelations + "]";
	}
}
