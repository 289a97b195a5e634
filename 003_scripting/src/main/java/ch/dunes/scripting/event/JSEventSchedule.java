/*
 * Exposes a PolicyEventSchedule to Rhino scripts as an EventSchedule object. Besides source, when
 * and consume, it gives the last and next run times both as raw milliseconds and as script Date
 * objects. createInstance builds the object through the current Context and attaches the event,
 * and the getters read the event's fields live.
 */
package ch.dunes.scripting.event;

import ch.dunes.scripting.jsmodel.Definitions;

import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSEventSchedule extends ScriptableObject {
	private static final long serialVersionUID = 1L;
	public static final String JS_NAME = "EventSchedule";
	private PolicyEventSchedule m_event;

	public static JSEventSchedule createInstance(Scriptable scope, Object event) {
		if (event == null)
			return null;
		Context ctx = Context.getCurrentContext();
		JSEventSchedule myObject = null;
		try {
			// This needs an entered Context and EventSchedule defined in scope; a failure,
			// including a wrong event type, becomes an EvaluatorException.
			myObject = (JSEventSchedule) ctx.newObject(scope, JS_NAME, null);
			myObject.m_event = (PolicyEventSchedule) event;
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
	 * This is the raw millisecond value and can be -1, which the date getters treat as no time.
	 */
	public long jsGet_lastExec() {
		return m_event.lastExecTime;
	}

	public Object jsGet_nextExecutionDate() {
		long l = m_event.nextExecTime;
		// -1 means no next run and gives null; any other value becomes a Date, for example 0 gives
		// the epoch.
		if (l != -1) {
			Date date = new Date();
			date.setTime(l);
			return Definitions.newScriptableObject(this, date);
		} else {
			return null;
		}
	}

	/**
	 * This is the raw millisecond form of nextExecutionDate and passes -1 through unchanged.
	 */
	public long jsGet_nextExec() {
		return m_event.nextExecTime;
	}

	public Object jsGet_lastExecutionDate() {
		long l = m_event.lastExecTime;
		// It uses the same -1 rule as nextExecutionDate: null for -1, otherwise a wrapped Date.
		if (l != -1) {
			Date date = new Date();
			date.setTime(l);
			return Definitions.newScriptableObject(this, date);
		} else {
			return null;
		}
	}

	public String jsGet_valueOf() {
		return "EventSchedule: (" + m_event.source + ")";
	}

	public Object getDefaultValue(Class typeHint) {
		return getClassName() + ":" + toString();
	}

	public void jsFunction_consume(String owner) {
		m_event.consume(owner);
	}
}
