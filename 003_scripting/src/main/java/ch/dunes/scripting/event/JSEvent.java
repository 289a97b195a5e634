/*
 * Exposes a PolicyEvent to Rhino scripts as an Event object with source, when and consume.
 * createInstance builds it through the current Context, and the getters read the wrapped event
 * each time they are called.
 */
package ch.dunes.scripting.event;

import ch.dunes.scripting.jsmodel.Definitions;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSEvent extends ScriptableObject {
	private static final long serialVersionUID = 1L;
	public static final String JS_NAME = "Event";
	private PolicyEvent m_event;

	public static JSEvent createInstance(Scriptable scope, Object event) {
		// A null event yields null instead of a wrapper.
		if (event == null)
			return null;
		Context ctx = Context.getCurrentContext();
		JSEvent myObject = null;
		try {
			// This needs a Context entered on this thread and Event defined in scope; any failure,
			// including a bad cast, becomes an EvaluatorException.
			myObject = (JSEvent) ctx.newObject(scope, JS_NAME, null);
			myObject.m_event = (PolicyEvent) event;
		} catch (Exception e) {
			throw new EvaluatorException("Cannot create Date object : " + e);
		}
		return myObject;
	}

	public String getClassName() {
		return JS_NAME;
	}

	public Object jsGet_source() {
		if (m_event.source != null)
			return Definitions.newScriptableObject(this, m_event.source);
		else
			return null;
	}

	public long jsGet_when() {
		return m_event.when;
	}

	public String jsGet_valueOf() {
		return "Event: (" + m_event.source + ")";
	}

	public Object getDefaultValue(Class typeHint) {
		return getClassName() + ":" + toString();
	}

	public void jsFunction_consume(String owner) {
		m_event.consume(owner);
	}
}
