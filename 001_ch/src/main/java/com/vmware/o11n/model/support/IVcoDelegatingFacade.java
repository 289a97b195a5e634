package com.vmware.o11n.model.support;

import ch.dunes.util.DunesServerException;
import ch.dunes.util.security.AccessPointType;
import ch.dunes.vso.sdk.api.IUserToken;

import java.rmi.RemoteException;

import javax.security.auth.login.LoginException;

/**
 * Remote entry point: authenticates callers and then runs facade operations on their behalf.
 */
public interface IVcoDelegatingFacade {
  /**
   * Authenticate the specified user and return the user and session id of the authentication.
   *
   * @param remoteAuthenticationRequestToken - An authentication request initiated by a remote runtime.
   * @param clientId
   * @param isInternal
   * @return the specified user and current session id
   * @throws RemoteException
   * @throws LoginException
   */
  public Authentication authenticate(IUserToken remoteAuthenticationRequestToken, String clientId, boolean isInternal) throws RemoteException, DunesServerException, LoginException ;

  /**
   * Authenticate the specified user for the given access point type.
   *
   * @param user
   * @param accessPointType
   * @param clientId
   * @param isInternal
   * @return the specified user and current session id
   * @throws LoginException if the authentication failed
   */
  public Authentication authenticate(IUserToken user, AccessPointType accessPointType, String clientId, boolean isInternal) throws RemoteException, DunesServerException, LoginException;

  /**
   * Authenticate the specified session id.
   *
   * @param sessionId
   * @param accessPointType
   * @param clientId
   * @param isInternal
   * @return the specified user and current session id
   * @throws LoginException if the authentication failed
   */
  public Authentication authenticate(String sessionId, AccessPointType accessPointType, String clientId, boolean isInternal) throws RemoteException, DunesServerException, LoginException;


  /**
   * Invokes a facade operation.
   *
   * @param methodInvocationData
   * @param securityContext
   * @return the result of the invocation
   * @throws RemoteException
   * @throws DunesServerException
   */
  public Object invokeOperation(MethodInvocationData methodInvocationData, SecurityContext securityContext)
      throws DunesServerException, RemoteException;

}
