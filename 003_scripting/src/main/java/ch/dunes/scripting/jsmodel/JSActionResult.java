/*
 * Wraps an ActionResult model object for scripts: createInstance builds it through the scope's
 * ActionResult constructor and attaches the model object, and getResult, cancel and isDone forward
 * to it. Returns null for a null result.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.dunes.ActionResult;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSActionResult extends JSObject {

	public final static String JS_NAME = "ActionResult";

	public static JSActionResult createInstance(Scriptable scope, Object result) throws EvaluatorException {
		if (result == null) {
			return null;
		}
		Context ctx = Context.getCurrentContext();
		JSActionResult myObject = null;
		try {
			myObject = (JSActionResult)ctx.newObject(scope, JS_NAME, null);
			myObject.setModelObject((ActionResult)result);
			return myObject;
		} catch (Exception e) {
			// Any failure, including a result that is not an ActionResult, is reported as an
			// EvaluatorException.
			throw new EvaluatorException("Cannot create Action result object : " + e);
		}
	}

	@Override
	public String getClassName() {
		return JS_NAME;
	}

	public Object jsFunction_getResult() {
		try {
			Object obj = getActionResult().get();
			// A ConsString result is flattened to a plain String before being returned.
			return obj instanceof ConsString ? obj.toString() : obj;
		} catch (Exception ex) {
			log.error("Unable to get result object: ", ex);
			throw new EvaluatorException("Unable to get result object: " + ex.getMessage());
		}
	}
	
	public boolean jsFunction_cancel(boolean mayInterruptIfRunning) {
		return getActionResult().cancel(mayInterruptIfRunning);
	}

	public boolean jsFunction_isDone() {
		return getActionResult().isDone();
	}

	private ActionResult getActionResult() {
		return (ActionResult)m_dbObject;
	}

}
