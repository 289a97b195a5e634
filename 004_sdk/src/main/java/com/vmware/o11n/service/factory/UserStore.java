package com.vmware.o11n.service.factory;

import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.login.ldap.UsersFileDirectory;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryFormatException;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;

import java.util.List;

/**
 * The repository's user directory calls, answered from the users file that stands in for LDAP:
 * its users, and no groups.
 */
public class UserStore {

	private final UsersFileDirectory m_users;

	public UserStore(UsersFileDirectory users) {
		m_users = users;
	}

	/**
	 * @return the users that match the query (see {@link ch.dunes.login.ldap.LdapHelper})
	 */
	public DunesQueryResult searchLdapElements(DunesQuery query) throws DunesServerException {
		try {
			List<LdapUser> users = VSOFactoryStore.matching(m_users.getUsers(), query);
			return new DunesQueryResult(users, users.size());
		} catch (DunesQueryFormatException e) {
			throw new DunesServerException(e);
		}
	}

	/**
	 * @param id
	 *            the id or the distinguished name of the user
	 * @return the user, null when there is none
	 */
	public LdapElement getLdapElement(String id) {
		return getLdapUser(id);
	}

	/**
	 * @param id
	 *            the id or the distinguished name of the user
	 * @return the user, null when there is none
	 */
	public LdapUser getLdapUser(String id) {
		for (LdapUser user : m_users.getUsers()) {
			if (user.getId().equals(id) || user.getDistinguishedName().equalsIgnoreCase(id)) {
				return user;
			}
		}
		return null;
	}
}
