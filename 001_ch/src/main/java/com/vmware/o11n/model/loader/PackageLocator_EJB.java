/*
 * Loads a package's elements from a remote server named by an http URL. The host and port give the
 * connection, the user info gives the username and password, and the path after the leading slash
 * is the package name. load connects a remote client, fetches the package by name and loads its
 * content. It then registers each element under a virtual folder built from the element's category
 * chain and disconnects. Saving always throws and refresh does nothing, so the loaded content
 * cannot be changed through this locator.
 */
package com.vmware.o11n.model.loader;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.VSORemoteClientFactoryClient;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.pkg.CategoryElement;
import ch.dunes.model.pkg.PackageElement;
import ch.dunes.model.pkg.impexp.PackageFileManager2;
import ch.dunes.net.NetworkPort;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.IUserToken;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.security.auth.login.LoginException;

import org.slf4j.LoggerFactory;

public class PackageLocator_EJB extends PackageLocator {

  public PackageLocator_EJB(URL location) throws IOException {

    super(location);
  }

  @Override
  public void load(ModuleLoader loader) throws IOException {

    String connection = getO11nConnection();
    IUserToken token = getUserToken();
    String packageName = getPackageName();

    VSORemoteClientFactoryClient client = new VSORemoteClientFactoryClient();

    // Connect the client
    try {
      client.setNotificationEnabled(false);
      client.connect(connection, token);

      // Retrieve package
      ch.dunes.model.pkg.Package pkg = client.getPackageForName(packageName);
      if (pkg == null) {
        // Thrown inside the try, so the finally block still disconnects the client.
        throw new IOException("No such package with name '"+packageName+"' in server '"+connection+"'.");
      }
      // Populate package
      pkg.loadContent(client);

      // Parse package to load categories and elements.
      Collection<PackageElement> elements = pkg.getPackageElements();
      for (PackageElement packageElement : elements) {

        loadElementInModuleLoader(packageElement.getObject(), loader, client);
      }

    } catch (LoginException e) {
      // Login and server failures are rewrapped as IOException, the only checked type load
      // declares.
      throw new IOException("Unable to login to server '"+connection+"', bad login name or password",e);
    } catch (DunesServerException e) {

      throw new IOException("Unable to login to server '"+connection+"', error : "+e.getMessage(),e);
    } finally {

      // A failure while disconnecting is swallowed so it cannot replace an exception already
      // leaving the try block.
      try {
        client.disconnect();
      } catch (Throwable t) {
        IgnoredException.ignore(t);
      }
    }
  }

  /**
   * Joins the category names with " / ", e.g. categories A, B, C give "A / B / C"; a null category
   * stack gives the empty path. The element is then registered, with no metadata, in the virtual
   * folder registered for that path.
   */
  private void loadElementInModuleLoader(IPackageable object, ModuleLoader loader, IVSOFactory factory) throws RemoteException, DunesServerException {

    if (object != null) {

      // Create category stack for element
      CategoryElement[] toImportCategories = PackageFileManager2.createCategoryStackForElement(object, factory);

      StringBuffer buffer = new StringBuffer();
      if (toImportCategories != null) {
        for (int i=0; i<toImportCategories.length; i++) {
          CategoryElement ce = toImportCategories[i];
          buffer.append(ce.getName());
          if (i<toImportCategories.length-1) {
            buffer.append(" / ");
          }
        }
      }
      String path = buffer.toString();

      // Temporary work around: script module paths use '/' instead of '.'
      if (object instanceof ScriptModule) {
        path = path.replace('.', '/');
      }

      CategoryFolder category = loader.registerVirtualFolder("", path, null);

      loader.registerUrlObject(object, category, null);

    } else {

      // Null package elements are skipped with only a debug log entry.
      LoggerFactory.getLogger(getClass()).debug("Package element '"+object+"' rejected by importer : "+loader);
    }
  }

  @Override
  public File save(ModuleLoader loader, IPackageable element, CategoryFolder cat, boolean allowOverwrite) throws IOException {

    throw new IOException("EJB module loader does not allow element modification");
  }

  @Override
  public void refresh(ModuleLoader loader, URI uri) throws IOException {

  }

  public String getPackageName() {

    String path = getLocation().getPath();
    // Drops the leading '/', e.g. path "/my.package" gives "my.package".
    return path.substring(1);
  }

  public String getO11nConnection() {

    int port = getLocation().getPort();
    String host = getLocation().getHost();

    // URL.getPort returns -1 when no port is given, so the server's configured HTTPS port is used
    // instead.
    if (port > 0) {
      host = getLocation().getHost()+":"+getLocation().getPort();
    } else {
      // Ensure that we are using https and not http
      host = getLocation().getHost()+":"+NetworkPort.getServerHttpsPort();
    }

    return host;
  }

  public UserToken getUserToken() {

    // Splits at the first ':' only, so "user:pa:ss" gives user "user" and password "pa:ss";
    // without a colon the password is empty.
    String base = getLocation().getUserInfo();
    String username = "";
    String password = "";
    int i = base.indexOf(':');
    if (i != -1) {
      username = base.substring(0, i);
      password = base.substring(i + 1);
    } else {
      username = base;
    }

    return new UserToken(username, password);
  }
}
