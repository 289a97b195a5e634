package ch.dunes.vso.sdk;

/**
 * A relation of a finder: the objects of another finder's type reached from one of its objects,
 * under a name.
 */
public class SDKFinderRelation {

	/**
	 * The relation leads to any number of objects (its type is shown as an array).
	 */
	public static final int TO_MANY = 0;

	/**
	 * The relation leads to one object.
	 */
	public static final int TO_ONE = 1;

	private final String m_name;
	private final String m_type;
	private String m_displayName;
	private int m_cardinality = TO_MANY;
	private boolean m_showInDescription;

	/**
	 * @param name name of the relation
	 * @param type type, within the module, of the related objects
	 */
	public SDKFinderRelation(String name, String type) {
		m_name = name;
		m_type = type;
	}

	public String getName() {
		return m_name;
	}

	public String getType() {
		return m_type;
	}

	/**
	 * @return the name shown to users, or null for the relation's name
	 */
	public String getDisplayName() {
		return m_displayName;
	}

	public void setDisplayName(String displayName) {
		m_displayName = displayName;
	}

	/**
	 * @return {@link #TO_MANY} (the default) or {@link #TO_ONE}
	 */
	public int getCardinality() {
		return m_cardinality;
	}

	public void setCardinality(int cardinality) {
		m_cardinality = cardinality;
	}

	public boolean isShowInDescription() {
		return m_showInDescription;
	}

	public void setShowInDescription(boolean showInDescription) {
		m_showInDescription = showInDescription;
	}
}
