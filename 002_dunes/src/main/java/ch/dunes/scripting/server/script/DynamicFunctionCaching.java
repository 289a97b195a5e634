package ch.dunes.scripting.server.script;

import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleParameter;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This factory listener is in charge of pre-compiling user dynamic script in order to optimize
 * script execution time and limit memory overhead.
 */
public class DynamicFunctionCaching implements ContextFactory.Listener
{
   /** Internal. */
   protected Logger log = LoggerFactory.getLogger(DynamicFunctionCaching.class);

   /** Compilation caches. */
   private Hashtable<Context, CompilationCache> cache = new Hashtable<Context, CompilationCache>();

   /** Singleton instance. */
   private static DynamicFunctionCaching global = new DynamicFunctionCaching();

   /**
    * @return the instance of this object.
    */
   public static DynamicFunctionCaching getGlobal()
   {
      // The instance is created eagerly when the class loads, so the listener is registered at
      // most once.
      return global;
   }

   /**
    * Default constructor to register the factory listener.
    */
   private DynamicFunctionCaching()
   {
      // Registering with the global factory lets contextReleased drop a context's cache when that
      // context is released.
      ContextFactory.getGlobal().addListener(this);
   }

   /**
    * Retrieves a script module compilation unit.
    * 
    * @param mainScope
    *           The parent scope.
    * @param sm
    *           The script to compile.
    * @return The compilation unit compiled.
    */
   public Function getFunction(MainScriptingObject mainScope, ScriptModule sm)
   {
      String fullName = sm.getActionFullName();
      // The cache is chosen by the current context, so a thread with no entered context gets a
      // cache keyed by null.
      CompilationCache cc = getCompilationCache();
      Function f = cc.getFunction(mainScope, fullName, sm);
      return f;
   }

   /**
    * Synchronized so two threads cannot each create and store a cache for the same key; the lookup
    * and put themselves are on a Hashtable.
    */
   private synchronized CompilationCache getCompilationCache()
   {
      CompilationCache cc = cache.get(Context.getCurrentContext());
      if (cc == null)
      {
         cc = new CompilationCache();
         // Each context gets its own cache, so a compiled function is never shared between
         // contexts.
         cache.put(Context.getCurrentContext(), cc);
      }
      return cc;
   }

   @Override
   public void contextCreated(Context cx)
   {
      log.debug("++contextCreated");
   }

   @Override
   public void contextReleased(Context cx)
   {
      log.debug("--contextReleased");
      CompilationCache cc = cache.get(cx);
      if (cc != null)
      {
         /* Just for logging */
         log.debug("Cleaning compilation cache");
         // The keys are only logged; the cache is discarded by the remove below whether or not it
         // existed.
         Set<String> keys = cc.byAction.keySet();
         for (String string : keys)
         {
            log.debug("  : " + string);
         }
      }
      cache.remove(cx);
   }

   /**
    * Holds the compiled functions of one context, keyed as "actionFullName/dunesObjectId"; a null
    * object id gives the key suffix "null".
    */
   private class CompilationCache
   {
      private Hashtable<String, Function> byAction = new Hashtable<String, Function>();

      public Function getFunction(MainScriptingObject main, String name, ScriptModule scriptModule)
      {
         // The lookup and the put are two separate steps, so two callers on the same cache may
         // both compile; the later put wins.
         Function f = byAction.get(name + "/" + main.getDunesObjectId());
         if (f == null)
         {
            log.debug("Compiling and caching Action : " + name);
            f = createCompilationUnit(main, scriptModule);
            byAction.put(name + "/" + main.getDunesObjectId(), f);
            log.debug("Compilation done.");
         }
         return f;
      }

      /**
       * Compiles a script module into a function whose arguments are the module parameters.
       * 
       * @param main
       *           The parent scope.
       * @param scriptModule
       *           The script module to compile.
       * @return The compiled Function.
       */
      private Function createCompilationUnit(MainScriptingObject main, ScriptModule scriptModule)
      {

         Scriptable scope = main;
         Context cx = Context.getCurrentContext();
         String content = scriptModule.getScriptModuleContent().getScript();

         /*
          * Dynamic Script Module name
          */
         String toPrint = "Dynamic Script Module name : " + scriptModule.getName();

         /*
          * Compilation of the function
          */
         StringBuffer functionString = null;
         // The module name is placed directly into the function name, so the generated source only
         // compiles when the name is a valid identifier part.
         functionString = new StringBuffer("function Module" + scriptModule.getName() + "(");

         Collection params = scriptModule.getParameters();
         Iterator iter = params.iterator();
         while (iter.hasNext())
         {
            ScriptModuleParameter smp = (ScriptModuleParameter) iter.next();
            String p = smp.getName();
            // Parameter names go into the list in collection order and become the positional
            // arguments of the call; for parameters a and b the header reads "(a,b)".
            functionString.append(p);
            if (iter.hasNext())
            {
               functionString.append(",");
            }
         }

         functionString.append(") { ");
         // A null or empty script compiles to a function with an empty body that returns
         // undefined.
         if (content != null && content.length() > 0)
         {
            functionString.append(content);
         }
         // The body is closed on a new line so that a trailing line comment in the script cannot
         // swallow the closing brace.
         functionString.append("\n}");

         Function f = cx.compileFunction(scope, functionString.toString(), toPrint, 0, null);
         // Tags the compiled function with the module id so it can be linked back to its action.
         ScriptableObject.putProperty(f, "__dunesActionId", scriptModule.getId());

         return f;

      }

   }
}
