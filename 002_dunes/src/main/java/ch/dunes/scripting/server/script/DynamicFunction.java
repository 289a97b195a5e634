package ch.dunes.scripting.server.script;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModule;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a simple JavaScript implementation mapping to a user defined action.
 */
public class DynamicFunction extends ScriptableObject implements Function
{

   /*************************************************
    * CONSTANTS
    *************************************************/

   private static final long serialVersionUID = 1L;

   private static final Logger log = LoggerFactory.getLogger(DynamicFunction.class);

   private static final int FUNCTION_CACHE_NONE = 0;

   private static final int FUNCTION_CACHE_SCOPE = 1;

   private static final int FUNCTION_CACHE_CONTEXT = 2;

   /**
    * The caching mode to be used. (currently the caching is done per context)
    */
   private static final int FUNCTION_CACHE = FUNCTION_CACHE_CONTEXT;

   /**************************************************
    * MEMBERS
    **************************************************/

   /*
    * Script Module to be executed
    */
   private ScriptModule scriptModule;

   /**************************************************
    * STATICS / SINGLETONS
    **************************************************/

   static
   {
      // Loading the class builds the caching singleton, whose constructor registers it with the
      // global Rhino context factory before any call can look a function up.
      DynamicFunctionCaching.getGlobal();
   }

   public DynamicFunction(ScriptModule scriptModule)
   {
      this.scriptModule = scriptModule;
   }

   @Override
   public String getClassName()
   {
      return "ScriptModuleCall";
   }

   public Object call(Context cx, Scriptable origin, Scriptable thisObj, Object[] args)
         throws RhinoException
   {

      log.debug("Start action '{}'...", scriptModule.getActionFullName());

      long start = System.currentTimeMillis();

      String content = scriptModule.getScriptModuleContent().getScript();

      /*
       * Dynamic Script Module name
       */
      String toPrint = "Dynamic Script Module name : " + scriptModule.getName();

      try
      {

         // The cast assumes the caller's top-level scope is always a MainScriptingObject; any
         // other root throws ClassCastException here.
         MainScriptingObject oldRoot = (MainScriptingObject) ScriptableObject
               .getTopLevelScope(origin);

         boolean local = false;
         // A context entered here must be exited before returning; the exit further down only runs
         // on the normal path, so a thrown exception leaves it entered.
         Context ctx = Context.getCurrentContext();
         if (ctx == null)
         {
            ctx = Context.enter();
            local = true;
         }

         /*
          * The root main scope is used; missing logging settings are taken from the sub scope
          */
         Object[] newArgs = null;
         // The root scope itself is modified, not a copy, so values inherited from the sub scope
         // stay on the root after the call.
         MainScriptingObject newScope = oldRoot;
         newArgs = args;
         MainScriptingObject subScope = oldRoot.getSubScope();
         if (subScope != null)
         {
            // The raw getter is used because getLogIdentifier falls back to the identifier and
            // would never report null.
            if (newScope.getLogIdentifierAsIs() == null)
            {
               newScope.setLogIdentifier(subScope.getLogIdentifier());
            }
            if (newScope.getOriginUri() == null)
            {
               newScope.setOriginUri(subScope.getOriginUri());
            }
            if (newScope.getLogPrefix() == null)
            {
               newScope.setLogPrefix(subScope.getLogPrefix());
            }
         }

         /*
          * We attempt to reuse the scripting client of the script module
          */
         IVSOFactoryClient factory = (IVSOFactoryClient) scriptModule.getFactory();
         // The factory is only installed as "server" when the scope has no such property, so a
         // value already set by the caller is kept.
         Object ret = ScriptableObject.getProperty(newScope, "server");
         if (ret == null || ret == Scriptable.NOT_FOUND)
         {
            ScriptableObject.putProperty(newScope, "server", factory);
         }

         Object result = null;
         Function f = null;

         if (FUNCTION_CACHE == FUNCTION_CACHE_CONTEXT)
         {
            // Compiled functions are cached per current context and per action name plus the
            // root's object id; the first call compiles the module.
            f = DynamicFunctionCaching.getGlobal().getFunction(oldRoot, scriptModule);
         }

         if (f != null)
         {
            // The action name is pushed for the log lines produced during the call and popped
            // afterwards; if the call throws, the entry stays on the stack.
            newScope.pushAdditionalLogInfo(scriptModule.getActionFullName());
            // The context of this thread, looked up or entered above, is used for the call: an
            // async call runs on another thread than the context passed in, which its caller uses.
            result = f.call(ctx, newScope, thisObj, newArgs);
            newScope.popAdditionalLogInfo();
         }
         if (local)
         {
            Context.exit();
         }
         // Returns null when no function could be obtained.
         return result;

      }
      finally
      {
         long end = System.currentTimeMillis();
         // Logged in finally so the duration is reported even when the action throws.
         log.info("End of action '{}', completed for: {}ms", scriptModule.getActionFullName(),
               (end - start));
      }

   }

   @Override
   public Object get(String name, Scriptable start)
   {
      // The name is matched ignoring case, so "callasync" also yields the async wrapper; a new
      // wrapper is built on every lookup.
      if ("callAsync".equalsIgnoreCase(name))
      {
         return new DynamicAsyncFunction(scriptModule);
      }
      else
      {
         return super.get(name, start);
      }
   }

   public Scriptable construct(Context cx, Scriptable scope, Object[] args)
         throws JavaScriptException
   {
      // Using the function with "new" gives null instead of constructing an object.
      return null;
   }

}
