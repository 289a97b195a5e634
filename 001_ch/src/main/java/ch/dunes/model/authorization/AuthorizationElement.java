/*
 * Holds one authorization entry: a name, an LDAP distinguished name, an enable/disable status and
 * a description, persisted as a DunesObject, plus two lazily loaded transient caches.
 * getAuthorizationReferences asks the factory, cast to IAuhtorizationFactory, for the references
 * that point at this element and links each one back to it. getLdapElement resolves ldapDn through
 * the factory, cast to IVSOFactory, once and remembers the outcome, even a null one. invalidate
 * clears both caches so the next getter call loads them again.
 */
package ch.dunes.model.authorization;

import ch.dunes.log.IgnoredException;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.StringUtil;

import java.rmi.RemoteException;
import java.util.Collection;

public class AuthorizationElement extends DunesObject {

    private static final long                  serialVersionUID = 2;
    public static final int                    STATUS_ENABLE    = 1;
    public static final int                    STATUS_DISABLE   = 0;

    public String                              name;
    public String                              ldapDn;
    /**
     * New elements start enabled. isEnabled compares with STATUS_ENABLE only, so any status other
     * than 1, not just STATUS_DISABLE, reads as disabled.
     */
    public int                                 status           = STATUS_ENABLE;
    public String                              description;
    /**
     * Transient fields are not serialized, so a deserialized copy starts with empty caches and
     * reloads them on first use.
     */
    private transient Collection<AuthorizationReference> authReferences;
    private transient LdapElement              ldapElement;
    /**
     * A separate flag is needed because a null ldapElement can itself be the cached lookup result.
     */
    private transient boolean                  ldapElementLoaded;

    public AuthorizationElement(String anId) {
        super(anId);
    }

    public AuthorizationElement(IObjectFactory aFactory, String anId) {
        super(aFactory, anId);
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = StringUtil.truncate(value, 100);
    }

    public String getLdapDn() {
        return ldapDn;
    }

    public void setLdapDn(String value) {
        this.ldapDn = StringUtil.truncate(value, 1024);
    }

    /**
     * The DN is copied from the element before caching it, so ldapDn and the cached element agree.
     * The loaded flag stops getLdapElement from looking the DN up again.
     */
    public synchronized void setLdapElement(LdapElement element) {
        if (element == null) {
            throw new NullPointerException("Element cannot be null");
        }
        setLdapDn(element.getDistinguishedName());
        ldapElement = element;
        ldapElementLoaded = true;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int value) {
        this.status = value;
    }

    public boolean isEnabled() {
        return status == STATUS_ENABLE;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = StringUtil.truncate(value, 1024);
    }

    public Collection<AuthorizationReference> getAuthorizationReferences() {
        // If the factory call throws, the exception is swallowed and authReferences stays null.
        // Null is returned and the next call tries again.
        if (authReferences == null) {
            try {
                authReferences = ((IAuhtorizationFactory) getFactory()).getAuthorizationReferences(this);
                for (AuthorizationReference authReference : authReferences) {
                    authReference.setAuthorizationElement(this);
                }
            } catch (Exception e) {
                IgnoredException.ignore(e);
            }
        }
        return authReferences;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        authReferences = null;
        ldapElement = null;
        ldapElementLoaded = false;
    }

    @Override
    public String getDunesObjectName() {
        return "AuthorizationElement";
    }

    public synchronized LdapElement getLdapElement() {
        // Once loaded, the cached value is returned even when it is null.
        if (ldapElementLoaded) {
            return ldapElement;
        }
        try {
            ldapElement = ((IVSOFactory) getFactory()).getLdapElement(ldapDn);
        } catch (RemoteException e) {
            IgnoredException.ignore(e);
        } catch (DunesServerException e) {
            IgnoredException.ignore(e);
        } finally {
            // Set in finally so a failed lookup is not retried until invalidate or setLdapElement
            // resets the cache.
            ldapElementLoaded = true;
        }
        return ldapElement;
    }
}
