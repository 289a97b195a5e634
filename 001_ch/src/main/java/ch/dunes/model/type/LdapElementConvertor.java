package ch.dunes.model.type;

import ch.dunes.login.ldap.LdapElement;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.users.IUserManagementFactory;

import org.slf4j.LoggerFactory;

/**
 * A type converter called upon Ldap entity object. This type will store the LDAP DN
 * composition of the Ldap entity.
 * When retrieving the LDAP entity, we will use the provided User Mgmt factory to make a lookup on 
 * the identity provider to get the current entity for the given element. TODO cache it ?
 */
public abstract class LdapElementConvertor implements Convertor, Displayable {

    /**
     * Type name given to NotFoundObject when a lookup finds nothing.
     */
    public abstract String getOriginalType();

    @Override
    public Object toObject(final String value, final IObjectFactory factory, final ConvertorContext context) throws ConvertorException {
        try {
            // "__NULL__" is the marker that toString writes for non-elements, so it reads back as
            // null.
            if ((value == null) || "__NULL__".equals(value) || (value.length() == 0)) {
                return null;
            }
            // Only a user management factory can resolve a DN.
            if (factory instanceof IUserManagementFactory) {
                final Object obj = ((IUserManagementFactory) factory).getLdapElement(value);
                if (obj != null) {
                    return obj;
                } else {
                    // An entry that is not found becomes a placeholder that keeps the type and DN,
                    // instead of null.
                    return new NotFoundObject(getOriginalType(), value);
                }
            } else {
                throw new ConvertorException("Cannot convert  Ldap DN : " + value + ", not a user management factory");
            }
        } catch (final Exception e) {
            LoggerFactory.getLogger(getClass()).error("Chained exception", e);
            throw new ConvertorException("Cannot convert Ldap DN : " + value);
        }
    }

    @Override
    public void toString(final StringBuffer buffer, final Object value, final ConvertorContext context) throws ConvertorException {
        if (value instanceof LdapElement) {
            final LdapElement le = (LdapElement) value;
            buffer.append(le.getDistinguishedName());
        } else {
            buffer.append("__NULL__");
        }
    }

    @Override
    public String toDisplayValue(final String value) {

        if (value != null) {
            // Searches for "CN=" in any letter case. For example, "cn=Bob,ou=People" gives "Bob".
            final int indexS = value.toUpperCase().indexOf("CN=");
            int indexE = value.toUpperCase().indexOf(",", indexS + 3);
            if (indexE == -1) {
                indexE = value.length();
            }
            if (indexS != -1) {
                return value.substring(indexS + 3, indexE);
            }
        }

        return value;
    }

    @Override
    public String toDisplayValue(final Object value) {
        if (value instanceof LdapElement) {
            return  ((LdapElement) value).getCommonName();
        } else {
            // Gives null, not "", for anything that is not an LdapElement.
            return null;
        }
    }

}
