/*
 * Exposes a PolicyEventTrigger to Rhino scripts as an EventTrigger object with source, when,
 * triggerName and consume, plus getValue for reading the trigger's properties. createInstance
 * builds the object through the current Context and attaches the event, and the members read the
 * event on each call.
 */
package ch.dunes.scripting.event;

import ch.dunes.scripting.jsmodel.Definitions;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSEventTrigger extends ScriptableObject {
	private static final long serialVersionUID = 1L;
	public static final String JS_NAME = "EventTrigger";
	private PolicyEventTrigger m_event;

	public static JSEventTrigger createInstance(Scriptable scope, Object event) {
		if (event == null)
			return null;
		Context ctx = Context.getCurrentContext();
		JSEventTrigger myObject = null;
		try {
			myObject = (JSEventTrigger) ctx.newObject(scope, JS_NAME, null);
			// An event of another type fails this cast and is rethrown as an EvaluatorException.
			myObject.m_event = (PolicyEventTrigger) event;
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

	public String jsGet_triggerName() {
		return m_event.triggerName;
	}

	public String jsGet_valueOf() {
		return "EventTrigger: (" + m_event.source + ")";
	}

	public Object getDefaultValue(Class typeHint) {
		return getClassName() + ":" + toString();
	}

	public void jsFunction_consume(String owner) {
		m_event.consume(owner);
	}
	
	/**
	 * Returns null when the trigger carries no properties or when the key is absent.
	 */
	public String jsFunction_getValue(String key) {
		if (m_event.properties != null) {
			return m_event.properties.getProperty(key);
		}
		return null;
	}	
}
