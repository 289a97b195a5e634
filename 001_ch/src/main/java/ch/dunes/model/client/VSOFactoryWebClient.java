/*
 * Factory client variant that skips credential checks, reports itself as a web factory and asks
 * for keep-alive to be disabled, otherwise inheriting VSOFactoryClient behaviour.
 */
package ch.dunes.model.client;

import ch.dunes.model.users.VSOUser;

import java.rmi.RemoteException;

import javax.security.auth.login.LoginException;

import org.jboss.logging.Logger;

public class VSOFactoryWebClient extends VSOFactoryClient
{
  /**
   * Instance du logger.
   */
  protected Logger log = Logger.getLogger(this.getClass()) ;

  /**
   * Delegates to the two-argument constructor, which only calls super(remote).
   */
  public VSOFactoryWebClient (boolean remote)
  {
    this (remote,false);
  }

  protected void checkCredential(VSOUser vsoUser) throws LoginException
  {
    // No credential check is performed by this client.
  }

  public boolean isWebFactory() throws RemoteException
  {
    return true;
  }
  
  protected boolean disableKeepAlive() 
  {
    return true ;
  } 

  public VSOFactoryWebClient (boolean remote,boolean isDevMode)
  {
    super (remote);
  }
}
