/*
 * Exposes a PolicyEventGauge to Rhino scripts as an EventGauge object, adding perfKey, value and
 * device to source, when and consume. createInstance makes the object through the current Context
 * under JS_NAME and then attaches the event, and each getter reads the event's public fields on
 * demand.
 */
package ch.dunes.scripting.event;

import ch.dunes.scripting.jsmodel.Definitions;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSEventGauge extends ScriptableObject {
	private static final long serialVersionUID = 1L;
	public static final String JS_NAME = "EventGauge";
	private PolicyEventGauge m_event;

	public static JSEventGauge createInstance(Scriptable scope, Object event) {
		if (event == null)
			return null;
		Context ctx = Context.getCurrentContext();
		JSEventGauge myObject = null;
		try {
			myObject = (JSEventGauge) ctx.newObject(scope, JS_NAME, null);
			// An event that is not a PolicyEventGauge fails this cast and reaches the script as an
			// EvaluatorException.
			myObject.m_event = (PolicyEventGauge) event;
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

	/**
	 * Scripts see the event's key field under the name perfKey.
	 */
	public String jsGet_perfKey() {
		return m_event.key;
	}

	public double jsGet_value() {
		double d = m_event.value;
		return d;
	}

	public String jsGet_device() {
		return m_event.device;
	}

	public String jsGet_valueOf() {
		return "EventGauge: (" + m_event.source + ")";
	}

	public Object getDefaultValue(Class typeHint) {
		return getClassName() + ":" + toString();
	}

	public void jsFunction_consume(String owner) {
		m_event.consume(owner);
	}
}
