/*
 * Parses a "user:password@host:port" string into credentials and a server address and returns a
 * VSOFactoryClient already connected with those credentials.
 */
package ch.dunes.model.client;

import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;

import java.rmi.RemoteException;

import javax.security.auth.login.LoginException;

public class VSOFactoryClientHelper
{
  public static IVSOFactoryClient createFactoryClient(String fullUrl) throws RemoteException, LoginException, DunesServerException
  {
    if (fullUrl == null)
    {
      throw new NullPointerException("fullUrl cannot be null");
    }

    // The split is at the first '@', so "a:b@c@d" yields credentials "a:b" and address "c@d".
    int i = fullUrl.indexOf('@');
    if (i == -1)
    {
      throw new IllegalArgumentException("Bad format for url, not on the form : 'user:password@serve:port'");
    }

    String userPart = fullUrl.substring(0, i);
    String urlPart = fullUrl.substring(i + 1);

    String username = null;
    String password = null;
    int userIndex = userPart.indexOf(':');
    // Without a ':' the whole part is the username and the password is empty, e.g.
    // "admin@host:1099" gives "admin" and "".
    if (userIndex == -1)
    {
      password = "";
      username = userPart;
    }
    else
    {
      username = userPart.substring(0, userIndex);
      password = userPart.substring(userIndex+1);
    }
    
    return createConnectedClient(username, password, urlPart);
  }

  private static IVSOFactoryClient createConnectedClient(String username, String password, String url) throws RemoteException, LoginException, DunesServerException
  {
    // The client is connected before being returned, so connection or login failures surface from
    // this call.
    IVSOFactoryClient client = new VSOFactoryClient(true);
    client.connect(url, new UserToken(username, password));
    return client;
  }
}
