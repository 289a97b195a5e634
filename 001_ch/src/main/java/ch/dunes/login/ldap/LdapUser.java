package ch.dunes.login.ldap;

import java.util.ArrayList;
import java.util.List;

/**
 * A user of the user directory. Its group list is filled by the directory that builds it.
 */
public class LdapUser extends LdapElement {

	private static final long serialVersionUID = 1L;

	private final String m_ldapLoginName;

	private String m_userPrincipalName;

	private final List<LdapGroup> m_groups = new ArrayList<LdapGroup>();

	public LdapUser(String id, String distinguishedName, String commonName, String ldapLoginName) {
		super(id, distinguishedName, commonName);
		m_ldapLoginName = ldapLoginName;
	}

	/**
	 * @return the name the user signs in with
	 */
	public String getLdapLoginName() {
		return m_ldapLoginName;
	}

	public String getUserPrincipalName() {
		return m_userPrincipalName;
	}

	public void setUserPrincipalName(String userPrincipalName) {
		m_userPrincipalName = userPrincipalName;
	}

	/**
	 * @return the groups the user is a direct member of
	 */
	public List<LdapGroup> getGroups() {
		return m_groups;
	}

	/**
	 * @return the groups the user is a member of, directly or through the parents of those groups,
	 *         each once
	 */
	public List<LdapGroup> getAllGroups() {
		List<LdapGroup> all = new ArrayList<LdapGroup>();
		List<LdapGroup> toVisit = new ArrayList<LdapGroup>(m_groups);
		while (!toVisit.isEmpty()) {
			LdapGroup group = toVisit.remove(0);
			if (!contains(all, group)) {
				all.add(group);
				toVisit.addAll(group.getParentGroups());
			}
		}
		return all;
	}

	/**
	 * @return true when the user is a member of the group, directly or through nested groups
	 */
	public boolean isMemberOf(LdapGroup group) {
		return contains(getAllGroups(), group);
	}

	/**
	 * Same as {@link #isMemberOf(LdapGroup)}.
	 */
	public boolean isMemberOfGroup(LdapGroup group) {
		return isMemberOf(group);
	}

	private static boolean contains(List<LdapGroup> groups, LdapGroup group) {
		for (LdapGroup element : groups) {
			if (element.same(group)) {
				return true;
			}
		}
		return false;
	}
}
