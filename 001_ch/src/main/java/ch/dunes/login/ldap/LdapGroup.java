package ch.dunes.login.ldap;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of the user directory. Its lists are filled by the directory that builds it.
 */
public class LdapGroup extends LdapElement {

	private static final long serialVersionUID = 1L;

	private final List<LdapGroup> m_parentGroups = new ArrayList<LdapGroup>();

	private final List<LdapGroup> m_subGroups = new ArrayList<LdapGroup>();

	private final List<LdapUser> m_users = new ArrayList<LdapUser>();

	public LdapGroup(String id, String distinguishedName, String commonName) {
		super(id, distinguishedName, commonName);
	}

	/**
	 * @return the groups this group is a direct member of
	 */
	public List<LdapGroup> getParentGroups() {
		return m_parentGroups;
	}

	/**
	 * @return the groups that are direct members of this group
	 */
	public List<LdapGroup> getSubGroups() {
		return m_subGroups;
	}

	/**
	 * @return the users that are direct members of this group
	 */
	public List<LdapUser> getUsers() {
		return m_users;
	}
}
