/*
 * Checks that the user query of LdapHelper matches users but not groups, that the group query does
 * the reverse, and that the user query keeps the maximum count it was given.
 */
package ch.dunes.login.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.dunes.query.DunesQuery;

import org.junit.Test;

public class LdapHelperTest {

	@Test
	public void searchesSelectTheirKindByCommonNamePart() throws Exception {
		LdapUser user = new LdapUser("jdoe", "cn=John Doe,ou=users", "John Doe", "jdoe");
		LdapGroup group = new LdapGroup("admins", "cn=Doe Admins,ou=groups", "Doe Admins");

		// "doe" is part of the common name "John Doe", so this user matches.
		DunesQuery users = LdapHelper.createLdapUserQuery("doe", 5);
		assertEquals(5, users.getMaxCount());
		assertTrue(users.getQueryElement().matches(user));
		assertFalse(users.getQueryElement().matches(group));
		// "smith" is not part of "John Doe", so this query rejects the same user.
		assertFalse(LdapHelper.createLdapUserQuery("smith", -1).getQueryElement().matches(user));

		// With a null name part, the group query still matches the group and still rejects the
		// user.
		DunesQuery groups = LdapHelper.createLdapGroupQuery(null, -1);
		assertTrue(groups.getQueryElement().matches(group));
		assertFalse(groups.getQueryElement().matches(user));
	}
}
