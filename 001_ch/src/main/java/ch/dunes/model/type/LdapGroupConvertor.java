package ch.dunes.model.type;

/**
 * A type converter called upon Ldap group objects. The group is stored by its LDAP DN and looked up
 * through the user management factory, as any other LDAP element.
 */
public class LdapGroupConvertor extends LdapElementConvertor {

	@Override
	public String getOriginalType() {
		// The type name for LDAP groups.
		return "LdapGroup";
	}
}
