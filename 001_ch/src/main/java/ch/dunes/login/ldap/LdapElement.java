package ch.dunes.login.ldap;

import java.io.Serializable;

/**
 * A user or group of the user directory, known by its distinguished name.
 */
public abstract class LdapElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String m_id;

	private final String m_distinguishedName;

	private final String m_commonName;

	private String m_displayName;

	private String m_displayInfo;

	private String m_emailAddress;

	protected LdapElement(String id, String distinguishedName, String commonName) {
		m_id = id;
		m_distinguishedName = distinguishedName;
		m_commonName = commonName;
	}

	public String getId() {
		return m_id;
	}

	public String getDistinguishedName() {
		return m_distinguishedName;
	}

	public String getCommonName() {
		return m_commonName;
	}

	public String getDisplayName() {
		return m_displayName;
	}

	public void setDisplayName(String displayName) {
		m_displayName = displayName;
	}

	/**
	 * @return a free description of the element
	 */
	public String getDisplayInfo() {
		return m_displayInfo;
	}

	public void setDisplayInfo(String displayInfo) {
		m_displayInfo = displayInfo;
	}

	public String getEmailAddress() {
		return m_emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		m_emailAddress = emailAddress;
	}

	/**
	 * @return true when the other element has the same distinguished name, compared without case
	 *         as directories do
	 */
	public boolean same(LdapElement other) {
		return other != null && m_distinguishedName != null
				&& m_distinguishedName.equalsIgnoreCase(other.getDistinguishedName());
	}

	@Override
	public String toString() {
		return m_distinguishedName;
	}
}
