/*
 * Internal-user variant of VSOUser that reports a fixed display name, an empty password, a new
 * InternalUserToken on each call and admin rights whatever rights are stored.
 */
package ch.dunes.model.users;

import ch.dunes.util.InternalUserToken;
import ch.dunes.util.UserToken;

import java.io.Serializable;

/**
 * Special class representing internal users
 * 
 *
 */
public class VSOInternalUser extends VSOUser implements Serializable {
  /** serialVersionUID */
  private static final long serialVersionUID = 1L;

  @Override
public String getDisplayName() {
    return "Internal";
  }

  @Override
public char[] getPassword() {
    return new char[0];
  }

  @Override
public UserToken getInputUserToken() {
    return new InternalUserToken();
  }

  @Override
public boolean hasAdminRights() {
    // No rights mask is consulted here, since the inherited default constructor leaves m_rights
    // unset.
    return true;
  }

  @Override
public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
