/*
 * Root JavaScript scope that user scripts run in, built one of two ways. The main constructor
 * makes the shared Definitions types its prototype, defines singletons and contributed objects in
 * it and, in workflow mode, seeds the execution context with traceId, logMarker and
 * ancestorTokenId fetched from the factory client. The local constructor instead takes a parent as
 * prototype and copies those three trace parameters from it. Property lookup intercepts System,
 * Server, Debug and LockingSystem and resolves deferred singletons. Scripts are compiled through
 * one static ScriptCache, and a Rhino context is entered only when the thread has none.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.scripting.common.DeferredScriptingSingleton;
import ch.dunes.scripting.jsmodel.Definitions;
import ch.dunes.scripting.jsmodel.ExecutionContextObject;
import ch.dunes.scripting.jsmodel.IScriptingRoot;
import ch.dunes.scripting.server.locking.LockingSystem;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.URI;

import com.vmware.o11n.service.logging.ILoggingService;
import com.vmware.o11n.service.sdk.IScriptingSDK;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;

/**
 * This JavaScript scriptable object is the root level (scope) for all user scripts. It provides
 * the System, Server, Debug and LockingSystem objects to user scripts.
 */
public class MainScriptingObject extends ScriptableObject implements IScriptingRoot
{
   /**
    * Uses the runtime class, so a subclass logs under its own name.
    */
   protected Logger log = LoggerFactory.getLogger(getClass());

   private static final long serialVersionUID = 1L;

   public static final int MODE_GENERAL = 0;

   public static final int MODE_POLICY = 1;

   public static final int MODE_WORKFLOW = 2;

   private IVSOFactoryClient factory;

   private ILoggingService loggingService;

   /**
    * Replaced by the id passed to either constructor; it is the fallback log identifier and the id
    * sent to the factory for trace and log-marker lookups.
    */
   private String identifier = "general";

   private URI originUri;

   /**
    * Null means unset: getLogIdentifier then falls back to identifier, while getLogIdentifierAsIs
    * returns the null so DynamicFunction can tell an unset value from an inherited one.
    */
   private String logIdentifier;

   private String logPrefix;

   /**
    * 0 for STD script, 1 for policy and 2 for workflow.
    */
   private int m_mode;

   private String dunesObjectId;

   private String dunesObjectType;

   private String elementName;

   private String workflowTokenId;

   private List<DebugVariable> debugVariables;

   /**
    * Stack of extra log context; DynamicFunction pushes the action name before calling a cached
    * function and pops it afterwards. Its top is read when a SystemObject is created.
    */
   private Stack<String> additionalLogInfo;

   private boolean evaluatingScript;

   /**
    * Read by DynamicFunction to fill in a log identifier, origin URI or log prefix that this scope
    * lacks.
    */
   private MainScriptingObject subScope = null;

   public String getName()
   {
      return _name;
   }

   public void setName(String name)
   {
      this._name = name;
   }

   /**
    * Defaults to "Main "; the local constructor overwrites it with "Local".
    */
   private String _name = "Main ";

   static
   {
      // Runs once when the class is initialised, registering the server mapper with the shared
      // Definitions before any scope is built.
      Definitions.getSharedDefinition().addMapper(new ServerScriptMapper());
   }

   public MainScriptingObject getSubScope()
   {
      return subScope;
   }

   public void setSubScope(MainScriptingObject subScope)
   {
      this.subScope = subScope;
   }

   /**
    * System and Server objects are created on first lookup in get and then reused for the life of
    * this scope.
    */
   private SystemObject systemObject;

   private ServerObject serverObject;

   private ExecutionContextObject context;

   public boolean isEvaluatingScript()
   {
      return evaluatingScript;
   }

   public void setEvaluatingScript(boolean evaluatingScript)
   {
      this.evaluatingScript = evaluatingScript;
   }

   /**
    * Builds a scope that borrows everything it does not define itself from parent; it does not
    * define types or singletons and does not check the SDK session.
    */
   public MainScriptingObject(IVSOFactoryClient factory, ILoggingService loggingService,
         String id, int mode, Scriptable parent)
   {
      this._name = "Local";
      this.factory = factory;
      this.loggingService = loggingService;

      log.debug("[** SCRIPT **] Creating New Local Scripting Object !");
      identifier = id;
      m_mode = mode;
      additionalLogInfo = new Stack<String>();
      context = new ExecutionContextObject(this);

      // A parent that is not an IScriptingRoot contributes no trace parameters, so the new context
      // starts without logMarker, traceId or ancestorTokenId.
      if (parent instanceof IScriptingRoot)
      {
         ExecutionContextObject execCtx = ((IScriptingRoot) parent).getExecutionContext();
         context.addTraceParameter("logMarker",
               "String", execCtx.getTraceParameter(
                     "logMarker"));
         context.addTraceParameter("traceId",
               "String", execCtx.getTraceParameter(
                     "traceId"));
         context.addTraceParameter("ancestorTokenId",
               "String", execCtx.getTraceParameter(
                     "ancestorTokenId"));
      }

      // With parent as prototype, names missing here are looked up on the parent.
      setPrototype(parent);

   }

   /**
    * Builds a top-level scope. The SDK session check comes first; the types, singletons and
    * contributed objects are then defined before the execution context is created.
    */
   public MainScriptingObject(IVSOFactoryClient factory, ILoggingService loggingService,
         String id, String ancestorId, int mode)
   {
      this.factory = factory;
      this.loggingService = loggingService;
      log.debug("[** SCRIPT **] Creating New Main Scripting Object !");
      identifier = id;
      m_mode = mode;
      additionalLogInfo = new Stack<String>();

      ensureSDKSession(factory);

      setPrototype(Definitions.defineTypes());
      Definitions.defineSingletonsInScope(this);
      Definitions.defineContributedObjectsInScope(this);

      context = new ExecutionContextObject(this);
      if (mode == MODE_WORKFLOW)
      {
         // The context was just created, so this normally goes to the factory; the result is null
         // when the factory is null or the call fails.
         String traceId = getTraceId(factory, identifier);
         context
               .addTraceParameter("traceId", "String", traceId);

         // Fetches the log marker from the factory and stores it in the context, so later
         // getLogMarker calls return it without another remote call.
         final String logMarker = getLogMarker();
         context.addTraceParameter("logMarker", "String", logMarker);

         // A null or empty ancestorId makes this token its own ancestor, so ancestorTokenId is
         // always one of the two values in workflow mode.
         if (StringUtils.isNotEmpty(ancestorId))
         {
            context.addTraceParameter("ancestorTokenId", "String",
                  ancestorId);
         }
         else
         {
            context.addTraceParameter("ancestorTokenId", "String",
                  identifier);
         }

      }
   }

   /**
    * Creates an SDK session for the factory's session id if none is active.
    * 
    * @param factory
    */
   private void ensureSDKSession(IVSOFactoryClient factory)
   {

      try
      {
         IScriptingSDK scriptingSDK = Bootstrap.getBean(IScriptingSDK.class);
         String sessionId = factory.getSessionID();

         // A session is created only when none is active for this session id, so scopes built for
         // the same factory session share one; the three caught exception types are only logged as
         // warnings.
         if (!scriptingSDK.hasActiveSession(sessionId))
         {
            scriptingSDK.createSDKSession(sessionId, factory.getToken());
         }
      }
      catch (BeansException e)
      {
         log.warn("Can't check sdk session:", e);
      }
      catch (RemoteException e)
      {
         log.warn("Can't check sdk session:", e);
      }
      catch (DunesServerException e)
      {
         log.warn("Can't check sdk session:", e);
      }

   }

   public void exit()
   {
      Definitions.undefineModelInScope(this);
   }

   protected void reportError()
   {

   }

   /**
    * putProperty stores on whichever object in the prototype chain already holds the name, or on
    * this scope when none does.
    */
   public void setProperty(String name, Object val)
   {
      if (val != null)
      {
         ScriptableObject.putProperty(this, name, val);
      }
      else
      {
         ScriptableObject.putProperty(this, name, null);
      }
   }

   /**
    * A null name is ignored; a non-null value is wrapped by Definitions.newScriptableObject before
    * it is stored, while null is stored unwrapped.
    */
   public void setExternalProperty(String name, Object val)
   {
      if (name != null)
      {
         if (val == null)
         {
            setProperty(name, null);
         }
         else
         {
            Object other = Definitions.newScriptableObject(this, val);
            setProperty(name, other);
         }
      }
   }

   /**
    * Stored as a parameter of the execution context, not as a property of this scope.
    */
   public void setExecutionContextProperty(String name, String type, Object val)
   {
      context.addParameter(name, type, val);
   }

   public void removeProperty(String name)
   {
      ScriptableObject.deleteProperty(this, name);
   }

   public boolean hasProperty(String name)
   {
      return ScriptableObject.hasProperty(this, name);
   }

   public Object executeScriptFile(File path, String information) throws FileNotFoundException,
         IOException, JavaScriptException
   {
      if (information == null)
      {
         // Source name used in error messages when none is given, for example "File :
         // '/tmp/a.js'".
         information = "File : '" + path.getAbsolutePath() + "'";
      }
      // Enters a context unconditionally and exits it also when reading or evaluation throws.
      Context ctx = Context.enter();
      // Installs the standard JavaScript objects into this scope and returns it, so the file is
      // evaluated directly against this scope.
      Scriptable scope = ctx.initStandardObjects(this);

      Object result;
      try (FileReader reader = new FileReader(path))
      {
         // Line numbers reported by Rhino start at 0, and no security domain is attached.
         result = ctx.evaluateReader(scope, reader, information, 0, null);
      }
      finally
      {
         Context.exit();
      }
      return result;
   }

   public Object executeScript(String script, String information) throws JavaScriptException
   {
      return executeScript(script, information, this);
   }

   public Object executeScript(String script, String information, Scriptable scope)
         throws JavaScriptException
   {
      // The context is exited only when this method entered it, so a caller's context stays
      // active; it is exited also when the script throws.
      boolean local = false;
      Context ctx = Context.getCurrentContext();
      if (ctx == null)
      {
         ctx = Context.enter();
         local = true;
      }
      Object result = null;
      try
      {
         // A null or empty script compiles nothing and yields null.
         if (script != null && script.length() > 0)
         {
            // Compiled through the shared static cache and run against the given scope, which may
            // differ from this object.
            Script exe = scriptCache.compile(ctx, script, scope, information, 0);
            result = exe.exec(ctx, scope);
         }
         else
         {
            log.debug("Empty script, nothing to execute.");
         }
      }
      finally
      {
         if (local)
         {
            Context.exit();
         }
      }
      return result;
   }

   public Object executeConditionFunction(String script, String information)
         throws JavaScriptException
   {
      Object result = null;
      // Wraps the body so its return statement yields the condition value: "return a > 1;" becomes
      // "function __condition() {return a > 1;\n} __condition() ;". The newline keeps a trailing
      // line comment in the body from swallowing the closing brace.
      String functionString = "function __condition() {" + script
            + "\n} __condition() ;";
      boolean local = false;
      Context cx = Context.getCurrentContext();
      if (cx == null)
      {
         cx = Context.enter();
         local = true;
      }
      // Conditions always run against this scope, unlike executeScript, which accepts a scope.
      Scriptable scope = this;
      try
      {
         // Emptiness is checked on the raw script, not on the wrapped function, so an empty
         // condition returns null.
         if (script != null && script.length() > 0)
         {
            Script exe = scriptCache.compile(cx, functionString, scope, information, 0);
            result = exe.exec(cx, scope);
         }
         else
         {
            log.debug("Empty script, nothing to execute.");
         }
      }
      finally
      {
         if (local)
         {
            Context.exit();
         }
      }

      return result;
   }

   @Override
   public String getClassName()
   {
      return "Main";
   }

   @Override
   public Object get(String name, Scriptable start)
   {
      // These four names are answered here before any stored property, so storing a value under
      // one of them does not change what scripts read back.
      if (name.equals("System"))
      {
         if (systemObject == null)
         {
            // Created once with the identifier, mode, top of the log-info stack and log prefix as
            // they are at first access; later changes to them do not reach this cached instance.
            systemObject =
                  new SystemObject(factory, this, getIdentifier(), m_mode,
                        peekAdditionalLogInfo(), getLogPrefix());
            systemObject.setContext(context);
         }
         return systemObject;
      }
      if (name.equals("Server"))
      {
         if (serverObject == null)
         {
            // Cached like System, capturing the log identifier and origin URI at first access.
            serverObject =
                  new ServerObject(factory, loggingService, this, getLogIdentifier(),
                        getOriginUri());
         }
         return serverObject;
      }
      if (name.equals("Debug"))
      {
         // A new DebugObject is built on every access, so it always carries the current log
         // identifier and origin URI.
         return new DebugObject(factory, this, getLogIdentifier(), getOriginUri());
      }
      if ("LockingSystem".equals(name))
      {
         return LockingSystem.getInstance();
      }
      else
      {
         // Any other name is looked up normally; a deferred singleton is resolved to its instance
         // on each access.
         Object object = super.get(name, start);
         if (object instanceof DeferredScriptingSingleton)
         {
            DeferredScriptingSingleton dss = (DeferredScriptingSingleton) object;
            object = dss.getInstance();
            if (object == null)
            {
               // an unavailable deferred singleton is reported as not found
               object = Scriptable.NOT_FOUND;
            }
         }
         return object;
      }
   }

   public IVSOFactoryClient getFactory()
   {
      return factory;
   }

   // identifier getter
   public String jsGet_mainId()
   {
      return getIdentifier();
   }

   public String getIdentifier()
   {
      return identifier;
   }

   public void setLogIdentifier(String id)
   {
      logIdentifier = id;
   }

   public String getLogIdentifierAsIs()
   {
      return logIdentifier;
   }

   public String getLogIdentifier()
   {
      // For example, with identifier "wf-1" and no log identifier set, "wf-1" is returned.
      if (logIdentifier == null)
      {
         return getIdentifier();
      }
      return logIdentifier;
   }

   public ILoggingService getLoggingService()
   {
      return loggingService;
   }

   public void setLogPrefix(String logPrefix)
   {
      this.logPrefix = logPrefix;
   }

   public void setLogMarker(String logMarker)
   {
      // Overwrites the logMarker trace parameter, replacing any value seeded by the constructor or
      // fetched by getLogMarker.
      context.addTraceParameter("logMarker", "String",
            logMarker);
   }

   public String getLogMarker()
   {
      Object logMarkerObj = context
            .getTraceParameter("logMarker");
      // A marker already present in the context is returned without asking the factory.
      if (logMarkerObj != null)
      {
         return (String) logMarkerObj;
      }

      // The fetched marker, whatever it is, is stored in the context before being returned.
      final String logMarker = getScriptLogInfo(factory, identifier);
      context.addTraceParameter("logMarker", "String",
            logMarker);

      return logMarker;
   }

   private String getTraceId(IVSOFactoryClient factory, String id)
   {
      String traceId = null;

      // A traceId already in the context wins over a remote lookup.
      Object traceIdObj = context.getTraceParameter("traceId");
      if (traceIdObj != null)
      {
         return (String) traceIdObj;
      }

      if (factory == null)
      {
         log.warn("Unable to fetch traceId for id: {} IVSOFactoryClient is null", id);
         return traceId;
      }

      try
      {
         // Factory failures are logged and leave traceId null, so the constructor then stores a
         // null trace parameter.
         traceId = factory.getLogTraceId(id);
      }
      catch (RemoteException | DunesServerException e)
      {
         log.error("Unable to fetch traceId for indentifier: " + id, e);
      }
      return traceId;
   }

   /**
    * Returns null when there is no factory and an empty string when the factory call throws, so a
    * fetched log marker can be either.
    */
   private String getScriptLogInfo(IVSOFactoryClient factory, String id)
   {

      try
      {
         if (factory == null)
         {
            log.warn("Unable to fetch scrip log info for id: {} IVSOFactoryClient is null", id);
            return null;
         }

         return factory.getWorkflowTokenScriptLogInfo(id);
      }
      catch (RemoteException | DunesServerException e)
      {
         log.warn("Unable to fetch scrip log info for token: " + id, e);
         return "";
      }
   }

   public String getLogPrefix()
   {
      return logPrefix;
   }

   public void reportUncatchedException(String ownerString, Exception ex)
   {
      // A fresh SystemObject is built for each report, in general mode (0), rather than reusing
      // the cached System object.
      SystemObject system =
            new SystemObject(factory, this, getIdentifier(), 0, peekAdditionalLogInfo(),
                  getLogPrefix());
      // The message stays at this default when ex is null; a Rhino exception gets a
      // location-prefixed message and any other exception is prefixed with ownerString.
      String txt = "Unknown error reported";
      if (ex != null)
      {
         if (ex instanceof RhinoException)
         {
            RhinoException jsEx = (RhinoException) ex;
            txt = createErrorMessage(jsEx);
         }
         else if (ex instanceof JavaScriptException)
         {
            txt = ((RhinoException) ex).getLocalizedMessage();
         }
         else
         {
            txt = ownerString + " : " + ex.toString();
         }
      }
      system.error(txt);
   }

   private String createErrorMessage(RhinoException jsEx)
   {
      StringBuffer buf = new StringBuffer();

      String sourceName = jsEx.sourceName();
      int lineNumber = jsEx.lineNumber();
      if (sourceName != null && lineNumber >= 0)
      {
         buf.append("Error in (");
         if (sourceName != null)
         {
            buf.append(sourceName);
         }
         if (lineNumber >= 0)
         {
            buf.append('#');
            buf.append(lineNumber);
         }
         buf.append(") ");
      }
      buf.append(jsEx.details());
      return buf.toString();
   }

   public int getMode()
   {
      return m_mode;
   }

   public URI getOriginUri()
   {
      return originUri;
   }

   public void setOriginUri(URI originUri)
   {
      this.originUri = originUri;
   }

   public MainScriptingObject duplicate()
   {
      // The copy uses the local constructor, so this scope's parent scope becomes its prototype
      // and trace parameters are copied only if that scope is an IScriptingRoot. The fields copied
      // below are overwritten after construction; the sub scope, debug variables, log-info stack
      // and cached System and Server objects are not carried over.
      MainScriptingObject result =
            new MainScriptingObject(getFactory(), getLoggingService(), getIdentifier(),
                  getMode(), getParentScope());
      result.originUri = this.originUri;
      result.identifier = this.identifier;
      result.m_mode = this.m_mode;
      result.logIdentifier = this.logIdentifier;
      result.logPrefix = this.logPrefix;
      return result;
   }

   /**
    * Walks the parent-scope chain, not the prototype chain, and returns the nearest
    * MainScriptingObject, or null when the chain has none; scope itself must not be null.
    */
   public static MainScriptingObject findInScope(Scriptable scope)
   {
      if (scope instanceof MainScriptingObject)
      {
         return (MainScriptingObject) scope;
      }
      Scriptable parent = scope.getParentScope();
      while (parent != null && !(parent instanceof MainScriptingObject))
      {
         parent = parent.getParentScope();
      }
      if (parent instanceof MainScriptingObject)
      {
         return (MainScriptingObject) parent;
      }
      return null;
   }

   public IVSOFactoryClient getVSOFactoryClient()
   {
      return this.factory;
   }

   @Override
   public ExecutionContextObject getExecutionContext()
   {
      return this.context;
   }

   public void setVSOFactoryClient(IVSOFactoryClient newFactory)
   {
      this.factory = newFactory;
   }

   public String getDunesObjectType()
   {
      return this.dunesObjectType;
   }

   public void setDunesObjectType(String value)
   {
      this.dunesObjectType = value;
   }

   public String getDunesObjectId()
   {
      return this.dunesObjectId;
   }

   public void setDunesObjectId(String value)
   {
      this.dunesObjectId = value;
   }

   public String getElementName()
   {
      return this.elementName;
   }

   public void setElementName(String value)
   {
      this.elementName = value;
   }

   public String getWorkflowTokenId()
   {
      return this.workflowTokenId;
   }

   public void setWorkflowTokenId(String value)
   {
      this.workflowTokenId = value;
   }

   public List<DebugVariable> getDebugVariables()
   {
      return this.debugVariables;
   }

   public void setDebugVariables(List<DebugVariable> value)
   {
      this.debugVariables = value;
   }

   public String peekAdditionalLogInfo()
   {
      // Returns null on an empty stack instead of throwing, so a peek before any push is allowed.
      return (!this.additionalLogInfo.isEmpty()) ? this.additionalLogInfo.peek() : null;
   }

   public String popAdditionalLogInfo()
   {
      // An unmatched pop on an empty stack returns null instead of throwing.
      return (!this.additionalLogInfo.isEmpty()) ? this.additionalLogInfo.pop() : null;

   }

   public void pushAdditionalLogInfo(String value)
   {
      this.additionalLogInfo.push(value);
   }

   public String getAncestorTokenId()
   {
      // Set by the main constructor only in workflow mode; otherwise null unless
      // setAncestorTokenId or the local constructor supplied it.
      return (String) context.getTraceParameter("ancestorTokenId");
   }

   public void setAncestorTokenId(String ancestorTokenId)
   {
      context.addTraceParameter("ancestorTokenId", "String",
            ancestorTokenId);
   }

   /**
    * One cache shared by every instance; executeScript and executeConditionFunction compile
    * through it, while executeScriptFile evaluates the file directly.
    */
   private static final ScriptCache scriptCache = new ScriptCache();

}
