package com.vmware.o11n.model.support.proxy;

import ch.dunes.model.IVSOFactory;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.security.AccessPointType;
import ch.dunes.vso.sdk.api.IUserToken;

import java.rmi.RemoteException;

import javax.security.auth.login.LoginException;

/**
 * Connects a factory client to the server and hands back the factory proxy of the session. The
 * remote form goes over HTTPS; the local form, loaded by name inside the server, stays in the
 * same JVM.
 */
public interface VSOFactoryInvocationHandler {

  /**
   * Prepares the connection; called once before any connect.
   */
  void init() throws DunesServerException;

  /**
   * Authenticates the user and returns the factory proxy of the new session.
   */
  IVSOFactory connect(IUserToken user, boolean isInternal) throws RemoteException, LoginException, DunesServerException;

  /**
   * Authenticates the user for the given access point and returns the factory proxy of the new
   * session.
   */
  IVSOFactory connect(IUserToken user, AccessPointType accessPointType, boolean isInternal)
      throws RemoteException, LoginException, DunesServerException;

  /**
   * Joins an existing session and returns its factory proxy.
   */
  IVSOFactory connect(String sessionId, AccessPointType accessPointType, boolean isInternal)
      throws LoginException, RemoteException, DunesServerException;

  /**
   * @return the id that marks every call made through this handler
   */
  String getClientId();
}
