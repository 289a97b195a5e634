package ch.dunes.scripting.server.script;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.util.URI;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Script object "Debug". Its functions act only when a ScriptingDebugControl is attached to the
 * current Rhino context.
 */
public class DebugObject extends ScriptableObject {

    private static final long serialVersionUID = 1L;
    public static final String DEBUG_JS_NAME = "Debug";

    private IVSOFactoryClient factory;
    private String identifier;
    @SuppressWarnings("unused")
    private URI originUri;

    protected static Logger log = LoggerFactory.getLogger(DebugObject.class);

    /**
     * Registers no functions; only the four-argument constructor defines them.
     */
    public DebugObject() {
    }

    /**
     * Instantiate a debug object to access debugging functions
     *
     * @param factory
     * @param parent
     * @param logIdentifier
     * @param originUri
     */
    public DebugObject(IVSOFactoryClient factory, Scriptable parent, String logIdentifier, URI originUri) {
        this.factory = factory;
        this.originUri = originUri;
        this.identifier = logIdentifier;
        setParentScope(parent);


        String functions[] = { "dumpVariables", "watch", "unwatch" };
        // DONTENUM keeps the functions out of for-in enumeration of the object.
        defineFunctionProperties(functions, DebugObject.class, ScriptableObject.DONTENUM);
    }

    /**
     * Create a javascript debugger and attach it to the current context.
     * If a debugger is already defined, do nothing.
     *
     * @param name Identifier of the debugger
     */
    public static void initDebugger(String name) {
        // The first call in a context sets the debugger; later calls, even with another name,
        // change nothing.
        if (getDebugger() == null) {
            ScriptingDebugControl debugger = new ScriptingDebugControl();
            debugger.setAdaptor(new JMSScriptingDebuggerAdaptor(name));
            Context.getCurrentContext().setDebugger(debugger, name);
        }
    }

    /**
     * Get the debugger of the current context.
     *
     * @return Debugger associated with execution
     */
    protected static ScriptingDebugControl getDebugger() {
        // Returns null when no debugger is set or the one set is not a debug control (a workflow
        // run outside the debug mode has a ScriptingRunner).
        Object debugger = Context.getCurrentContext().getDebugger();
        return debugger instanceof ScriptingDebugControl ? (ScriptingDebugControl) debugger : null;
    }

    public void dumpVariables() {
        // Without a debugger the call only logs an error and returns, so the script keeps running.
        if (getDebugger() != null) {
            getDebugger().dumpCurrentVariables();
        } else {
            log.error("Calling 'dumpVariables' on a non initialized debugger. Debug object is not " +
                    "available in a non debug VMO server");
        }
    }

    public void watch(String varName) {
        if (getDebugger() != null) {
            getDebugger().addWatchedVariable(varName);
        } else {
            log.error("Calling 'watch' on a non initialized debugger. Debug object is not " +
                    "available in a non debug VMO server");
        }
    }

    public void unwatch(String varName) {
        if (getDebugger() != null) {
            getDebugger().removeWatchedVariable(varName);
        } else {
            log.error("Calling 'unwatch' on a non initialized debugger. Debug object is not " +
                    "available in a non debug VMO server");
        }
    }

    public String getClassName() {
        return DEBUG_JS_NAME;
    }

    private static class JMSScriptingDebuggerAdaptor implements ScriptingDebuggerAdaptor {

        public String id;

        public JMSScriptingDebuggerAdaptor(String identifier) {
            id = identifier;
        }

        public void writeDebuggerInfo(String message) {
            // Each message goes both to this class's debug log and to LogHelper under the debugger
            // id.
            log.debug("[Scripting-Info:" + id + "] " + message);
            LogHelper.doLog(id, message, 0);
        }

        public void writeDebuggerError(String message) {
            log.debug("[Scripting-Error:" + id + "] " + message);
            LogHelper.doLog(id, message, 2);
        }
    }
}
