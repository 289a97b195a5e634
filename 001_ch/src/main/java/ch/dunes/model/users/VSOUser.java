/*
 * Represents a logged-in user: an input token, a rights level, a domain, a session id and name
 * fields copied once from an LdapUser at construction. Admin status comes from a bit test on the
 * rights mask. The password is read through the token only when that token is a UserToken. Cloning
 * yields a shallow copy that shares the token object with the original.
 */
package ch.dunes.model.users;

import ch.dunes.login.ldap.LdapUser;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.IUserToken;

import java.io.Serializable;

/**
 * Base class for all kinds of users
 * 
 *
 */
public class VSOUser implements Serializable, Cloneable {
  private static final long serialVersionUID = 2L;

  // flags for user rights
  private final static int RIGHTS_ADMINISTRATOR_MASK = 2;

  /**
   * User roles
   */
  public enum Rights implements Serializable {
    /**
     * Masks are tested against RIGHTS_ADMINISTRATOR_MASK (2): ADMINISTRATOR 3 (binary 11) has that
     * bit, so 3 & 2 = 2 > 0, while DEVELOPER 1 & 2 and USER 0 & 2 give 0.
     */
    USER(0), DEVELOPER(1), ADMINISTRATOR(3);

    /** serialVersionUID */
    private static final long serialVersionUID = 1L;
    private final int mask;

    private Rights(int m) {
      mask = m;
    }
  }

  private IUserToken m_inputUserToken;
  private Rights m_rights;
  private String m_domain;

  private String sessionId;

  // custom fields added for ldap user
  private String distinguishedName = "";
  private String ldapLoginName = "";
  private String id = "";
  private String commonName = "";
  private String displayName = "";

  /**
   * Default constructor
   */
  protected VSOUser() {
  }

  /**
   * Constructor
   * 
   * @param ldapUser
   *          LdapUser
   * @param input
   *          IUserToken
   * @param rights
   *          Rights
   * @param domain
   *          String
   */
  public VSOUser(LdapUser ldapUser, IUserToken input, Rights rights, String domain) {
    m_inputUserToken = input;
    m_rights = rights;
    m_domain = domain;

    // A null ldapUser leaves every LDAP name field an empty string, not null.
    if (ldapUser != null) {
      distinguishedName = ldapUser.getDistinguishedName();
      ldapLoginName = ldapUser.getLdapLoginName();
      id = ldapUser.getId();
      commonName = ldapUser.getCommonName();
      displayName = ldapUser.getDisplayName();
    } else {
      distinguishedName = "";
      ldapLoginName = "";
      id = "";
      commonName = "";
      displayName = "";
    }
  }

  public String getDisplayName() {
    // The token principal is used only when displayName is null, for example when the LdapUser
    // supplied none; an empty string is returned as it is.
    if (null != displayName) {
      return displayName;
    } else {
      return (String) getInputUserToken().getPrincipal();
    }
  }

  public char[] getPassword() {
    // A null token or any IUserToken that is not a UserToken yields a null password.
    if (m_inputUserToken instanceof UserToken) {
      return ((UserToken) m_inputUserToken).getPassword();
    }
    return null;
  }

  public IUserToken getInputUserToken() {
    return m_inputUserToken;
  }

  public boolean hasAdminRights() {
    return (m_rights.mask & RIGHTS_ADMINISTRATOR_MASK) > 0;
  }

  public String getDomainName() {
    return m_domain;
  }

  @Override
  public String toString() {
    return "LDAP-USER-['" + getCommonName() + "'] - " + getDistinguishedName();
  }

  public String getDistinguishedName() {
    return distinguishedName;
  }

  public String getCommonName() {
    return commonName;
  }

  public String getLdapLoginName() {
    return ldapLoginName;
  }

  public String getId() {
    return id;
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // The copy shares the same input token instance as the original.
    VSOUser user = (VSOUser) super.clone();

    user.commonName = commonName;
    user.displayName = displayName;
    user.distinguishedName = distinguishedName;
    user.id = id;
    user.ldapLoginName = ldapLoginName;
    user.m_domain = m_domain;
    user.m_inputUserToken = m_inputUserToken;
    user.m_rights = m_rights;
    user.sessionId = sessionId;

    return user;
  }

}
