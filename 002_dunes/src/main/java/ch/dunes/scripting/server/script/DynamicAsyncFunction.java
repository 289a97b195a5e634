/*
 * Runs a script module action off the calling script thread and hands the script a wrapper around
 * the executor's result. call gives the executor an AsyncAction bound to this function, and that
 * action's delegatedCall runs the normal synchronous DynamicFunction path with the original
 * context, scopes and arguments. The executor is fetched from the Spring bootstrap on each call.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.model.dunes.ActionResult;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.scripting.jsmodel.Definitions;
import ch.dunes.workflow.engine.mbean.AsyncActionExecutor;

import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicAsyncFunction extends DynamicFunction {
    private static final long serialVersionUID = 1L;
    private final static Logger log = LoggerFactory.getLogger(DynamicAsyncFunction.class);

    public DynamicAsyncFunction(ScriptModule scriptModule) {
        super(scriptModule);
    }

    /**
     * Called by the scripting during js-execution: runs the action asynchronously
     * and returns the scriptable action result.
     *
     * @param cxt
     * @param origin
     * @param thisObj
     * @param args
     * @return result
     */
    public Object call(final Context cxt, final Scriptable origin, final Scriptable thisObj, final Object[] args) throws RhinoException {
        log.debug("Calling async action...");
        // The same Rhino context and arguments are captured and passed on unchanged when the
        // executor runs the action.
        ActionResult result = getActionExecutor().executeAsyncAction(
                new AsyncAction(this) {
                    public Object delegatedCall() {
                        return dynamicAsyncFunction.delegatedCall(cxt, origin, thisObj, args);
                    }
                }
        );
        // The origin's top-level scope must be a MainScriptingObject, or this cast fails with a
        // ClassCastException.
        MainScriptingObject oldRoot = (MainScriptingObject) ScriptableObject.getTopLevelScope(origin);
        return Definitions.newScriptableObject(oldRoot, result);
    }

    /**
     * Bypasses the asynchronous override so the asynchronous action runs the inherited synchronous
     * execution instead of re-entering call.
     */
    public Object delegatedCall(Context cxt, Scriptable origin, Scriptable thisObj, Object[] args) {
        return super.call(cxt, origin, thisObj, args);
    }


    private AsyncActionExecutor getActionExecutor() {
        return Bootstrap.getBean(AsyncActionExecutor.class);
    }
}
