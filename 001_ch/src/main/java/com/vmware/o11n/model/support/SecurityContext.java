package com.vmware.o11n.model.support;

import java.io.Serializable;

/**
 * Who makes a remote factory call: the client id of the handler, the session it authenticated,
 * and whether the call is internal.
 */
public class SecurityContext implements Serializable {

  private static final long serialVersionUID = 1L;

  private String clientId;

  private String sessionId;

  private boolean internal;

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public boolean isInternal() {
    return internal;
  }

  public void setInternal(boolean internal) {
    this.internal = internal;
  }
}
