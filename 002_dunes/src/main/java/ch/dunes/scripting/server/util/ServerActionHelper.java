/*
 * Runs a script module's script on the server through the script launcher bean and returns its
 * first result as a StringRepresentation. Declared module parameters are bound by position to the
 * given representations, which are converted to objects in server mode. The function is invoked
 * with or without the '_retVal' output depending on the declared result type. The raw result is
 * then mapped back, with special handling for a null marker and for untyped array results.
 */
package ch.dunes.scripting.server.util;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.AlreadyRegisteredException;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.Type;
import ch.dunes.scripting.common.ScriptProperty;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.StringUtil;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.service.script.IScriptLauncher;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerActionHelper {

  private static Logger log = LoggerFactory.getLogger(ServerActionHelper.class);

  /**
   * Avoid instantiating me.
   */
  private ServerActionHelper() {
  }

  /**
   * Execute the given Dunes script
   * 
   * @param vsoFactory
   * @param sm
   * @param script
   * @param args (may be null)
   */
  public static StringRepresentation executeServerAction(
      IVSOFactory vsoFactory, ScriptModule sm, String script,
      StringRepresentation[] args, int timeoutInSec,
      boolean withAuthorization, String actionFullName) throws Exception {
    // Overload that runs as the VSO user's input token.
    return executeServerAction(vsoFactory, vsoFactory.getVSOUser().getInputUserToken(), sm, script, args, timeoutInSec, withAuthorization, actionFullName);
  }

  public static StringRepresentation executeServerAction(
      IVSOFactory vsoFactory, IUserToken userToken, ScriptModule sm, String script,
      StringRepresentation[] args, int timeoutInSec,
      boolean withAuthorization, String actionFullName) throws Exception {

    StringRepresentation result = null;
    // Name under which the launcher wraps and invokes the script.
    String functionName = "_f";

    sm.getActionPurpose();

    try {

      ConvertorContext convertorCtx = new ConvertorContext(ConvertorContext.Mode.Server);
      // Whether argument conversion is limited to authorized objects follows the caller's flag.
      convertorCtx.setAuthorizedOnly(withAuthorization);

      ScriptProperty[] actionArgs = null;
      // One script property per declared parameter, in declaration order. Arguments are matched by
      // index, so with parameters (a, b) and a single argument, b gets a null value, and extra
      // arguments are dropped. A module with null parameters gets a null argument array.
      if (sm.getParameters() != null) {
        actionArgs = new ScriptProperty[sm.getParameters().size()];
        Iterator<ScriptModuleParameter> iter = sm.getParameters()
            .iterator();
        int ii = 0;
        while (iter.hasNext()) {
          ScriptModuleParameter param = iter.next();
          Object val = null;
          if (args != null && ii < args.length) {
            val = args[ii].fetchObjectValue(vsoFactory, convertorCtx);
          }

          // Module values are registered with the factory before use; an already registered module
          // is accepted as it is.
          if (val instanceof ScriptModule) {
            try {
              ((ScriptModule) val).register(vsoFactory);
            } catch (AlreadyRegisteredException ex) {
              IgnoredException.ignore(ex);
            }
          }

          actionArgs[ii] = ScriptProperty.createScriptProperty(param.getName(), val);
          ii++;
        }
      }

      log.debug("Executing action '" + actionFullName +
          "'");

      ScriptProperty[] res = null;
      // A void action requests no output names; any other result type asks the launcher for
      // '_retVal'.
      if ("void".equalsIgnoreCase(sm.getResultType())) {
        res = getScriptLauncher().executeFunction(vsoFactory, userToken, script, actionArgs, null, functionName, actionFullName, sm.getId());
      } else {
        res = getScriptLauncher().executeFunction(vsoFactory, userToken, script, actionArgs, new String[] {"_retVal"}, functionName, actionFullName, sm.getId());
      }

      // A null or empty result array leaves the result null, and so does the '__NULL__' marker in
      // the first value.
      if (res != null && res.length > 0) {
        if ("__NULL__".equals(res[0].value)) {
          result = null;
        } else {
          result = new StringRepresentation(res[0].type, res[0].value);

          // When the module declares an array result but the returned element type is blank or
          // 'any', the declared result type replaces it, so callers see the declared element type
          // rather than the generic one.
          if (Type.isArray(sm.getResultType())) {
            String elementType = Type.getElementType(res[0].type);
            if (StringUtil.isBlank(elementType) || Type.isAny(elementType)) {
              result.setType(sm.getResultType());
            }
          }
        }
      }
      return result;
    } catch (DunesServerException ex) {
      throw ex;
    }
  }

  /**
   * Looked up from the bootstrap context on each call and not cached.
   */
  private static IScriptLauncher getScriptLauncher() {
    return Bootstrap.getBean(IScriptLauncher.class);
  }
}
