/*
 * Lets OGNL expressions run a script action through its 'call' method. callMethod takes the VSO
 * factory from the OGNL context, wraps every argument in a StringRepresentation and resolves the
 * user token. It then hands the action's script to ServerActionHelper.executeServerAction and
 * converts the returned representation back into an object. Any other method name, and every
 * static call, fails with MethodFailedException.
 */
package ch.dunes.scripting.server.util;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.ognl.DunesActionCall;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Vector;

import ognl.MethodAccessor;
import ognl.MethodFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DunesActionCall_ognlServer implements MethodAccessor {

  protected static Logger log = LoggerFactory
      .getLogger(DunesActionCall_ognlServer.class);

  /*
   * (non-Javadoc)
   * 
   * @see ognl.MethodAccessor#callMethod(java.util.Map, java.lang.Object,
   * java.lang.String, java.lang.Object[])
   */
  @SuppressWarnings("rawtypes")
  public Object callMethod(Map context, Object target, String methodName, Object[] args) throws MethodFailedException {

    IVSOFactoryClient factory = null;
    // The factory must be placed in the OGNL context under '__vsoFactory' before evaluation; a
    // null context or a value of another type ends the call here.
    Object contextFactory = (context != null) ? context.get("__vsoFactory") : null;
    if (contextFactory instanceof IVSOFactoryClient) {
      factory = (IVSOFactoryClient) contextFactory;
    } else {
      throw new MethodFailedException(", " + "Property '__vsoFactory' not set in the context" + ", unable to get a VSOFactory", "ROOT", null);
    }

    // Outside the try block, so a target that is not a DunesActionCall fails with
    // ClassCastException rather than MethodFailedException.
    ScriptModule module = ((DunesActionCall) target).getScriptModule();

    if ("call".equals(methodName)) {
      try {
        StringRepresentation[] newArgs = extractStringRepresentation(args, 0);
        StringRepresentation rep = null;
        IUserToken userToken = loadUserToken(factory);
        // Runs the module's own script with timeout -1 and without authorization filtering, under
        // the action's full name.
        rep = ServerActionHelper.executeServerAction(factory, userToken, module, module.getScriptModuleContent().getScript(), newArgs, -1, false,
            module.getActionFullName());
        if (rep == null) {
          return null;
        }
        // Converted in remote mode, the opposite side of the server-mode conversion used for the
        // arguments.
        return rep.fetchObjectValue(factory, new ConvertorContext(ConvertorContext.Mode.Remote));
      } catch (Exception e) {
        // Every failure in the call path, including token, conversion and execution errors, is
        // wrapped with its cause kept.
        throw new MethodFailedException(", " + e.getMessage(), "call", e);
      }
    } else {
      throw new MethodFailedException(", " + "Static method '" + methodName + "' not found", methodName, null);
    }

  }

  /*
   * (non-Javadoc)
   * 
   * @see ognl.MethodAccessor#callStaticMethod(java.util.Map,
   * java.lang.Class, java.lang.String, java.lang.Object[])
   */
  @SuppressWarnings("rawtypes")
  public Object callStaticMethod(Map context, Class targetClass, String methodName, Object[] args) throws MethodFailedException {
    throw new MethodFailedException(this, "No static method", null);
  }

  /**
   * Copies args from offset to the end in order; a null args array gives an empty array, and
   * offset 0 as used by callMethod keeps every argument.
   */
  private StringRepresentation[] extractStringRepresentation(
      Object[] args, int offset) throws UnsupportedTypeException,
      ConvertorException {
    Vector<StringRepresentation> result = new Vector<StringRepresentation>();

    if (args != null) {
      for (int i = offset; i < args.length; i++) {
        StringRepresentation rep = new StringRepresentation(args[i]);
        result.add(rep);
      }
    }

    StringRepresentation[] toReturn = new StringRepresentation[result.size()];
    result.toArray(toReturn);

    return toReturn;
  }

  /**
   * Prefers the token bound to the factory's session in the security service. A missing token, or
   * any exception from that lookup, falls back to the VSO user's input token, whose own errors
   * propagate to the caller.
   */
  private IUserToken loadUserToken(IVSOFactory factory) throws Exception {
    try {
      VcoSecurityService securityService = Bootstrap.getBean("securityService", VcoSecurityService.class);
      IUserToken userToken = securityService.loadTokenForSession(factory.getSessionID());

      if (null == userToken) {
        userToken = originalUserToken(factory);
      }

      return userToken;
    } catch (Exception e) {
      IgnoredException.ignore(e);
      return originalUserToken(factory);
    }
  }

  private IUserToken originalUserToken(IVSOFactory factory) throws RemoteException, DunesServerException {
    return factory.getVSOUser().getInputUserToken();
  }
}
