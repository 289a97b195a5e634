package ch.dunes.scripting.jsmodel;

import ch.dunes.model.dunes.LogEvent;

import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * This class represents an {@link ch.dunes.model.dunes.LogEvent} object in Java
 * Script Environment.
 */
public class JSLogEvent extends JSObject {
    
    private static final long serialVersionUID = 1L;

    /** String constant for the Java Script class name <code>LogEvent</code>. */
    public static final String JS_NAME = "LogEvent";

    /**
     * Creates a new instance of JSLogEvent.
     * 
     * @param scope
     *            the scope where the object should be created
     * @param logEvent
     *            Object containing the LogEvent-Object.
     * @return JSLogEvent on success <code>null</code> otherwise.
     * @throws EvaluatorException
     *             if the creation of the JavaScript object throws an exception
     */
    public static JSObject createInstance(Scriptable scope, Object logEvent)
	    throws EvaluatorException {
	// A null event gives null, so scripts must check the result before use.
	if (logEvent == null) {
	    return null;
	}
	Context ctx = Context.getCurrentContext();
	JSObject myObject = null;
	try {
	    // The event is passed as a constructor argument and also set as the model after creation.
	    Object[] args = {logEvent};
	    myObject = (JSObject) ctx.newObject(scope, JSLogEvent.JS_NAME, args);
	    myObject.setModelObject(logEvent);
	} catch (Exception e) {
	    throw new EvaluatorException("Cannot create " + JS_NAME + " object : " + e);
	}
	return myObject;
    }

    /**
     * Gets the Java Script Class name.
     * 
     * @see ch.dunes.scripting.jsmodel.JSObject#getClassName()
     * @return the Java Script Class name of JSLogEvent.
     */
    public String getClassName() {
	return JS_NAME;
    }

    /**
     * this function returns instance id of LogEvent object.
     * 
     * @return instanceId of LogEvent object as String object in Java Script.
     */
    public String jsGet_id() {
	// The id comes from the wrapper's own getID rather than from a LogEvent getter.
	return this.getID();
    }

    /**
     * this function returns the severity of the LogEvent instance.
     * 
     * @return the severity type of the logEvent instance.
     */
    public int jsGet_severity() {
	// The severity is passed on as the plain int value of the event.
	return this.getLogEvent().getSeverity();
    }

    /**
     * This function returns the logTimeStamp of the logEvent instance.
     * 
     * @return the logTimeStamp as Date object.
     */
    public Date jsGet_logTimeStamp() {
        return this.getLogEvent().getLogTimeStamp();
    }

    /**
     * This function returns the short description.
     * 
     * @return the short description of the logEvent instance.
     */
    public String jsGet_shortDescription() {
        return this.getLogEvent().getShortDescription();
    }

    /**
     * This function returns the long/detailed description.
     * 
     * @return the long/detailed description of the logEvent instance.
     */
    public String jsGet_longDescription() {
        return this.getLogEvent().getLongDescription();
    }

    /**
     * This function returns the originatorUri.
     * 
     * @return the originatorUri of the logEvent instance.
     */
    public String jsGet_originatorUri() {
        return this.getLogEvent().getOriginatorUri();
    }

    /**
     * This function returns the originator's User Name of the logEvent instance.
     * 
     * @return the originator's User Name of the logEvent instance.
     */
    public String jsGet_originatorUserName() {
        return this.getLogEvent().getOriginatorUserName();
    }

    /**
     * This function returns the originatorId.
     * 
     * @return the originatorId of the logEvent instance.
     */
    public String jsGet_originatorId() {
        return this.getLogEvent().getOriginatorId();
    }

    /**
     * Returns the {@link LogEvent} object.
     * 
     * @return the {@link LogEvent} object.
     */
    private LogEvent getLogEvent() {
	return (LogEvent) this.m_dbObject;
    }

}
