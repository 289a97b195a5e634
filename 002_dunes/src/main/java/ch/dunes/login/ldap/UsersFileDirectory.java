package ch.dunes.login.ldap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The user directory read from the users settings file, standing in for LDAP: a properties file
 * with a line "name=password" for each user.
 */
public class UsersFileDirectory {

	private final Properties m_users = new Properties();

	public UsersFileDirectory(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			m_users.load(in);
		} finally {
			in.close();
		}
	}

	/**
	 * @return the user, whose names are all the user name; null when the user is unknown or the
	 *         password is not the user's
	 */
	public LdapUser authenticate(String userName, char[] password) {
		String userPassword = userName == null ? null : m_users.getProperty(userName);
		if (userPassword == null || password == null || !userPassword.equals(new String(password))) {
			return null;
		}
		return user(userName);
	}

	/**
	 * @return every user of the file, in the order of their names
	 */
	public List<LdapUser> getUsers() {
		List<LdapUser> users = new ArrayList<LdapUser>();
		for (String userName : new TreeSet<String>(m_users.stringPropertyNames())) {
			users.add(user(userName));
		}
		return users;
	}

	/**
	 * The user's id, common and login name are the user name; his distinguished name is
	 * "cn=" and the user name.
	 */
	private static LdapUser user(String userName) {
		LdapUser user = new LdapUser(userName, "cn=" + userName, userName, userName);
		user.setDisplayName(userName);
		return user;
	}
}
