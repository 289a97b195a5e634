package ch.dunes.model.type;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.users.IUserManagementFactory;

/**
 * A type converter called upon Ldap user object. This type will store the LDAP DN
 * composition of the user. When retrieving the user, we will use the provided User Mgmt factory to make a lookup on the identity provider to get the current user for the given
 * location. TODO cache it ?
 *
 */
public class LdapUserConvertor extends LdapElementConvertor {

    @Override
    public String getOriginalType() {
        // The type name for LDAP users.
        return "LdapUser";
    }

    /**
     * Same flow as the parent, but the lookup goes through getLdapUser. Errors are passed to
     * IgnoredException instead of being logged as errors.
     */
    @Override
    public Object toObject(final String value, final IObjectFactory factory, final ConvertorContext context) throws ConvertorException {
        try {
            if ((value == null) || "__NULL__".equals(value) || (value.length() == 0)) {
                return null;
            }
            if (factory instanceof IUserManagementFactory) {
                final Object obj = ((IUserManagementFactory) factory).getLdapUser(value);
                if (obj != null) {
                    return obj;
                } else {
                    return new NotFoundObject(getOriginalType(), value);
                }
            } else {
                throw new ConvertorException("Cannot convert  Ldap DN : " + value + ", not a user management factory");
            }
        } catch (final Exception e) {
            IgnoredException.ignore("Chained exception", e);
            throw new ConvertorException("Cannot convert Ldap DN : " + value);
        }
    }

}
