/*
 * Immutable, serializable pairing of a user and a session id, as returned by the authenticate
 * methods and read by the remote proxy handler for answers it gives locally.
 */
package com.vmware.o11n.model.support;

import ch.dunes.model.users.VSOUser;

import java.io.Serializable;

public class Authentication implements Serializable {

  private static final long serialVersionUID = -4722905815358845228L;

  private final VSOUser vsoUser;

  private final String sessionId;


  public Authentication(VSOUser vsoUser, String sessionId) {
    this.vsoUser = vsoUser;
    this.sessionId = sessionId;
  }

  public VSOUser getVsoUser() {
    return vsoUser;
  }

  public String getSessionId() {
    return sessionId;
  }

}
