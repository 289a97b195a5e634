package ch.dunes.model.users;

import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.model.annotation.VSOAllowedServerMode;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Defines the methods for retrieving the LDAP Users
 * 
 * 
 */
public interface IUserManagementFactory {
  /**
   * Executes a search query for LDAP elements (users and groups)
   * 
   * @param query
   *          DunesQuery
   * @return DunesQueryResult
   * @throws RemoteException
   * @throws DunesServerException
   */
  @VSOMethodId("searchLdapElements")
  @VSOAllowedServerMode
  public DunesQueryResult searchLdapElements(DunesQuery query) throws RemoteException, DunesServerException;

  /**
   * Gets the LDAP element (user or group) with the specified id /
   * distinguished name
   * 
   * @param id
   *          String
   * @return LdapElement
   * @throws RemoteException
   * @throws DunesServerException
   */
  @VSOMethodId("getLdapElement")
  @VSOAllowedServerMode
  public LdapElement getLdapElement(String id) throws RemoteException, DunesServerException;

  /**
   * Gets the LDAP user with the specified id / distinguished name
   * 
   * @param id
   *          String
   * @return LdapUser
   * @throws RemoteException
   * @throws DunesServerException
   */
  @VSOMethodId("getLdapUser")
  @VSOAllowedServerMode
  public LdapUser getLdapUser(String id) throws RemoteException, DunesServerException;

  /**
   * Retrieves the names of all available domains.
   * 
   * @return List of Strings
   * @throws RemoteException
   * @throws DunesServerException
   */
  @VSOMethodId("getAvailableDomains")
  public List<String> getAvailableDomains() throws RemoteException, DunesServerException;

}
