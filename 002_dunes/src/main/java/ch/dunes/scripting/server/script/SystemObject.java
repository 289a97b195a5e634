/*
 * Exposes Java methods as the functions of the script-side "System" object in a Rhino scope,
 * covering logging, sleeping and event waiting, URL building, module lookup, path, number and date
 * formatting, network lookups and object introspection. The full constructor registers the listed
 * method names as non-enumerable functions and links the object to a MainScriptingObject parent
 * scope, whose prototype holds the log marker read by every logging call. The factory client
 * passed in backs module listing, authorization filtering, pojo conversion and saving the marker.
 * Script values go through Definitions, which unwraps arguments into Java objects and wraps
 * results back into scriptable objects. Many failures are rethrown as EvaluatorException so that
 * the script sees an error.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.io.FileHelper;
import ch.dunes.log.IgnoredException;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.scripting.common.ISDKObject;
import ch.dunes.scripting.common.ScriptInterruptedException;
import ch.dunes.scripting.event.JSEventTrigger;
import ch.dunes.scripting.event.PolicyEventTrigger;
import ch.dunes.scripting.jsmodel.Definitions;
import ch.dunes.scripting.jsmodel.ExecutionContextObject;
import ch.dunes.scripting.jsmodel.JSCommand;
import ch.dunes.scripting.jsmodel.JSFile;
import ch.dunes.scripting.jsmodel.JSUrl;
import ch.dunes.scripting.jsmodel.JSWorkflow;
import ch.dunes.scripting.jsmodel.JSWorkflowToken;
import ch.dunes.util.DateHelper;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.IPropertyBean;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.TimeHelper;
import ch.dunes.util.URI;
import ch.dunes.util.VersionUtil;
import ch.dunes.util.network.IPHelper;

import com.vmware.o11n.messaging.policy.IPolicyNotificationCenter;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.jms.JMSException;

import org.apache.commons.lang.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends ScriptableObject so Rhino can look up its registered functions; getClassName reports
 * "System", the same text as SYSTEM_JS_NAME.
 */
public class SystemObject extends ScriptableObject {

	private static Logger log = LoggerFactory.getLogger(SystemObject.class);

	/**
	 * Shared logger named "SCRIPTING_LOG" that receives each log, debug, warn and error line with
	 * its prefix and extra info, plus errors from sending events and listing modules.
	 */
	protected static Logger scriptingLog = LoggerFactory.getLogger("SCRIPTING_LOG");

	private static final long serialVersionUID = 1L;

	/**
	 * Minimum sleep and check period, also used when none is given
	 */
	private static final int MIN_SLEEP_VALUE = 500; // ms

	public static final String SYSTEM_JS_NAME = "System";

	/**
	 * Command suffixes that getExtendedPath selects from a URL type name and that are appended to
	 * the web base URL.
	 */
	public static final String WORKFLOW_TOKEN_WAITING = "answer.cmd";
	public static final String WORKFLOW_EXECUTE = "execute.cmd";
	public static final String WORKFLOW_SCHEDULE = "schedule.cmd";
	public static final String WORKFLOW_TOKEN_ACTIVE = "display.cmd";

	/**
	 * Path segment placed in front of the command suffix by the ForServer URL builders.
	 */
	public static final String WEBAPPNAME_3_0 = "vso-webclient";

	/**
	 * Limit passed to StringUtils.abbreviate in setLogMarker; a longer marker is cut and ends with
	 * "...".
	 */
	private static final int MAX_LOG_MARKER_SIZE = 1024;

	/**
	 * Identifier handed to LogHelper.doLog with each message; only the full constructor sets it,
	 * so it is null after the one-argument constructor.
	 */
	protected String id;
	/**
	 * Text wrapped in parentheses before each scripting-log line by buildTextLog; null leaves it
	 * out.
	 */
	protected String additionalLogInfo;
	/**
	 * Text wrapped in square brackets at the start of each scripting-log line by buildTextLog;
	 * null leaves it out.
	 */
	private String logPrefix;
	/**
	 * Client used by setLogMarker, getModule, getAllModules, _filterAuthorized and stringToPojo;
	 * the one-argument constructor leaves it null.
	 */
	private IVSOFactoryClient factory;
	private ExecutionContextObject context;

	/**
	 * Execution mode; waitTriggerEvent and waitCustomEventUntil reject mode 1, which their
	 * comments call policy mode.
	 */
	protected int m_mode;

	/**
	 * Sets only the mode: no functions are registered, no parent scope is set, and the factory, id
	 * and log fields stay null.
	 */
	public SystemObject(final int mode) {
		this.m_mode = mode;
	}

	public SystemObject(final IVSOFactoryClient f, final MainScriptingObject parent, final String id, final int mode, final String additionalLogInfo, final String logPrefix) {
		this(mode);
		this.factory = f;
		// The parent must be the MainScriptingObject for the marker to work: setLogMarker does
		// nothing and appendLogMarker adds no marker when the parent scope is of another type.
		setParentScope(parent);
		// Each name must match a public method of this class, since defineFunctionProperties looks
		// methods up by name and fails on a missing one. Methods not listed here, such as
		// getWorkflowURL and getWorkflowTokenURL, are not registered as functions by this call.
		final String functions[] = { "sendCustomEvent", "exec", "sleep", "stderr", "stdout",
				"log", "error", "warn", "debug", "getCurrentTime", "waitTriggerEvent", "waitCustomEventUntil",
				"waitUntil", "time", "customEventUrl", "nextUUID", "customEventUrlforServer", "getModule", "getContext",
				"getAllModules", "decimalToHex", "hexToDecimal", "extractDirectory", "extractFileName",
				"extractFileNameExtension", "extractFileNameWithoutExtension",
				"formatBinaryValue", "getTempDirectory", "appendToPath", "formatDate", "isHostReachable", "resolveHostName",
				"resolveIpAddress", "formatNumber", "compareVersionNumber",
				"getObjectClassName", "getObjectPluginName", "isNotFound", "filterAuthorized",
				"getDate", "getObjectType", "getObjectId", "formatDuration",
				"pojoToString", "stringToPojo", "getOsName", "getTempDir", "getDateFromFormat", "createTempFile", "setLogMarker" };
		// DONTENUM keeps these functions out of for-in enumeration of the System object in
		// scripts.
		defineFunctionProperties(functions, SystemObject.class, ScriptableObject.DONTENUM);
		this.id = id;
		this.additionalLogInfo = additionalLogInfo;
		this.logPrefix = logPrefix;
	}

	@Override
	public String getClassName() {
		return "System";
	}

	public ExecutionContextObject getContext() {
		return this.context;
	}

	public void setContext(final ExecutionContextObject context) {
		this.context = context;
	}

	public void stdout(final String text) {
		System.out.println(text);
	}

	public void stderr(final String text) {
		System.err.println(text);
	}

	/**
	 * Passes level 0 to LogHelper.doLog, where debug, warn and error pass -1, 1 and 2. The marker
	 * reaches both outputs, but the prefix and extra info go only to the scripting log. With
	 * prefix "wf", info "r1", marker "m" and text "hi", LogHelper gets "{{m}} hi" and the logger
	 * gets "[wf] (r1) {{m}} hi".
	 */
	public void log(final String text) {
		final String enrichedText = appendLogMarker(text);
		LogHelper.doLog(this.id, enrichedText, 0);
		scriptingLog.info(buildTextLog(enrichedText));
	}

	public void debug(final String text) {
		final String enrichedText = appendLogMarker(text);
		LogHelper.doLog(this.id, enrichedText, -1);
		scriptingLog.debug(buildTextLog(enrichedText));
	}

	public void warn(final String text) {
		final String enrichedText = appendLogMarker(text);
		LogHelper.doLog(this.id, enrichedText, 1);
		scriptingLog.warn(buildTextLog(enrichedText));
	}

	public void error(final String text) {
		final String enrichedText = appendLogMarker(text);
		LogHelper.doLog(this.id, enrichedText, 2);
		scriptingLog.error(buildTextLog(enrichedText));
	}

	/**
	 * Store a little string which will be prepended to every log.*() output.
	 *
	 * The marker is abbreviated to at most 1024 characters.
	 *
	 * @param logMarker
	 *            marker to be put into every log() calls.
	 *
	 */
	public void setLogMarker(final String logMarker) {
		// abbreviate returns null for a null marker, and it turns a 2000-character marker into
		// 1021 characters followed by "...", 1024 in all.
		final String normalizedlogMarker = StringUtils.abbreviate(logMarker, MAX_LOG_MARKER_SIZE);
		final MainScriptingObject parent = getParentScriptingObject();
		if (parent != null) {
			// The marker is written to both the parent and its prototype because appendLogMarker
			// reads it only from the prototype; setting only the parent would not change the log
			// output.
			parent.setLogMarker(normalizedlogMarker);
			((MainScriptingObject) parent.getPrototype()).setLogMarker(normalizedlogMarker);
			try {
				// Saves the marker against the parent's workflow token through the factory. A
				// remote or server failure is only logged, so the in-memory marker stays set even
				// when saving fails.
				factory.updateWorkflowTokenScriptLogInfo(parent.getWorkflowTokenId(), normalizedlogMarker);
			} catch (RemoteException | DunesServerException e) {
				log.error("Unable to set log marker: " + normalizedlogMarker, e);
			}
		}
	}

	/**
	 * Returns the current time in millisecond.
	 *
	 * @return the current time in milliseconds
	 */
	public long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Returns the same value as getCurrentTime under a shorter name.
	 */
	public long time() {
		return getCurrentTime();
	}

	/**
	 * Pause the process execution during time
	 *
	 * @param time
	 *                     in milliseconds
	 * @return true if the process has not been interrupted.
	 */
	public boolean sleep(final Object time) {
		// Null means the 500 ms minimum. Otherwise the text is parsed as a double and truncated,
		// so "1500.7" sleeps 1500 ms and "200" is raised to 500. A non-numeric value lets
		// NumberFormatException propagate to the caller.
		long value = MIN_SLEEP_VALUE;
		if (time != null) {
			value = (long) Double.parseDouble(time.toString());
		}
		if (value < MIN_SLEEP_VALUE) {
			value = MIN_SLEEP_VALUE;
		}
		boolean result = true;
		try {
			// An interrupt is turned into ScriptInterruptedException, which stops the script.
			Thread.sleep(value);
		} catch (final InterruptedException e) {
			scriptingLog.debug("Sleep interrupted");
			result = false;
			// graceful stop
			throw new ScriptInterruptedException("Sleep Interrupted");
		}
		return result;
	}

	public boolean waitUntil(Object date, Object checkPeriode) {
		// Unwraps the script values so that a script Date arrives as a java.util.Date before the
		// instanceof test below.
		date = Definitions.toJavaObject(date);
		checkPeriode = Definitions.toJavaObject(checkPeriode);
		boolean result = true;
		long wait = MIN_SLEEP_VALUE;
		if (checkPeriode != null) {
			try {
				// Unlike sleep, a non-numeric period is ignored here and the 500 ms default is
				// kept; values under 500 are raised to 500.
				wait = (long) Double.parseDouble(checkPeriode.toString());
				if (wait < MIN_SLEEP_VALUE) {
					wait = MIN_SLEEP_VALUE;
				}
			} catch (final Exception ex) {
				IgnoredException.ignore(ex); // NaN
			}
		}
		// Anything other than a Date, including null, skips the wait and returns true at once.
		if (date instanceof Date) {
			final Calendar until = Calendar.getInstance();
			until.setTime((Date) date);
			// Checks the clock only after each full period, so the wait can pass the target by up
			// to one period. A target 1200 ms away with a 500 ms period sleeps three times, about
			// 1500 ms. A target already past returns at once.
			for (Calendar now = Calendar.getInstance(); now.before(until); now = Calendar.getInstance()) {
				try {
					Thread.sleep(wait);
				} catch (final InterruptedException e) {
					result = false;
					// graceful stop
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Creates a command object for the given value
	 *
	 * @param value
	 *                 the command
	 * @return the command object
	 * @throws JavaScriptException
	 */
	public JSCommand exec(final String value) throws JavaScriptException {
		// Only builds the command object through JSCommand.createInstance, with this object as its
		// scope.
		final JSCommand p = JSCommand.createInstance(this, value);
		return p;
	}

	@Override
	public Object get(final String name, final Scriptable start) {
		return super.get(name, start);
	}

	/**
	 * Wait that a custom event occurs. Not available in policy mode.
	 *
	 * @param id
	 *                     the id related to the custom event.
	 * @param name
	 *                       the name related to the custom event
	 * @param checkPeriode
	 *                       check period in milliseconds, at least 500
	 * @return the trigger of the received event
	 */
	public JSEventTrigger waitTriggerEvent(final String id, final String name, final Object checkPeriode) {
		// 1 is the policy mode
		if (this.m_mode == 1) {
			throw new EvaluatorException("Function not available in policy");
		}
		long wait = MIN_SLEEP_VALUE;
		if (checkPeriode != null) {
			// Parsed as in sleep: truncated to whole milliseconds, raised to at least 500, and a
			// non-numeric value propagates NumberFormatException.
			wait = (long) Double.parseDouble(checkPeriode.toString());
			if (wait < MIN_SLEEP_VALUE) {
				wait = MIN_SLEEP_VALUE;
			}
		}
		// waitCustomEvent blocks until the event for this id and name arrives, using the check
		// period; the trigger it returns is wrapped as a JSEventTrigger for the script.
		final TriggerEventWaiting waiter = new TriggerEventWaiting(id, name, wait);
		PolicyEventTrigger ret = null;
		try {
			ret = waiter.waitCustomEvent();
			return (JSEventTrigger) Definitions.newScriptableObject(this, ret);
		} catch (final JMSException e) {
			IgnoredException.ignore("Chained exception", e);
			throw new EvaluatorException("Server Error");
		} catch (final InterruptedException ex) {
			IgnoredException.ignore("Chained exception", ex);
			throw new ScriptInterruptedException("Wait interrupted");
		}
	}

	/**
	 * Wait that a custom event occurs until the given date. Not available in policy mode.
	 *
	 * @param id
	 *                     the id related to the custom event.
	 * @param name
	 *                       the name related to the custom event
	 * @param date
	 *                       a date, the wait is interrupted if it reaches this date
	 * @return the trigger of the received event
	 */
	public JSEventTrigger waitCustomEventUntil(final String id, final String name, Object date) {
		// 1 is the policy mode
		if (this.m_mode == 1) {
			throw new EvaluatorException("Function not available in policy");
		}
		// Only a Date, after unwrapping, is accepted; anything else, including null, ends in "Date
		// is mandatory".
		date = Definitions.toJavaObject(date);
		final Calendar until = Calendar.getInstance();
		if (date instanceof Date) {
			until.setTime((Date) date);
			// This waiter receives the deadline instead of a check period; what happens when the
			// deadline passes is decided inside TriggerEventWaiting.
			final TriggerEventWaiting waiter = new TriggerEventWaiting(id, name, until);
			PolicyEventTrigger ret = null;
			try {
				ret = waiter.waitCustomEvent();
				return (JSEventTrigger) Definitions.newScriptableObject(this, ret);
			} catch (final JMSException e) {
				IgnoredException.ignore("Chained exception", e);
				throw new EvaluatorException("Server Error");
			} catch (final InterruptedException ex) {
				IgnoredException.ignore("Chained exception", ex);
				throw new ScriptInterruptedException("Wait interrupted");
			}
		}
		throw new EvaluatorException("Date is mandatory");
	}

	/**
	 * Posts an internal custom event with the given key.
	 *
	 * @param key
	 */
	public void sendCustomEvent(final String key) {
		try {
			// Looks up the notification center through Bootstrap on each call and posts under
			// "internal" with no payload. Any failure, including a missing bean, is logged and
			// reported to the script as "Internal error".
			final IPolicyNotificationCenter notificationCenter = Bootstrap
					.getBean(IPolicyNotificationCenter.class);
			notificationCenter.postCustomEvent("internal", key, null);
		} catch (final Exception ex) {
			scriptingLog.error("Error sending custom event", ex);
			throw new EvaluatorException("Internal error");
		}
	}

	/**
	 * Reads the marker from the parent's prototype, the object setLogMarker updates. With no
	 * parent, a prototype of another type or an empty marker, the text comes back unchanged;
	 * marker "m" and text "hi" give "{{m}} hi".
	 */
	private String appendLogMarker(final String text) {
		String logMarker = null;
		final MainScriptingObject parent = getParentScriptingObject();
		if (parent != null && parent.getPrototype() instanceof MainScriptingObject) {
			logMarker = ((MainScriptingObject) parent.getPrototype()).getLogMarker();
		}
		if (StringUtils.isEmpty(logMarker)) {
			return text;
		}
		return String.format("{{%s}} %s", logMarker, text);
	}

	/**
	 * Returns the parent scope only when it is a MainScriptingObject and null otherwise, so each
	 * caller checks for null.
	 */
	private MainScriptingObject getParentScriptingObject() {
		final Scriptable parentScope = getParentScope();
		if (parentScope != null) {
			if (parentScope instanceof MainScriptingObject) {
				return (MainScriptingObject) parentScope;
			}
		}
		return null;
	}

	/**
	 * Builds "[prefix] (info) text", leaving out each part whose field is null; the result is used
	 * only for scriptingLog.
	 */
	private String buildTextLog(final String text) {
		final StringBuilder builder = new StringBuilder();
		if (this.logPrefix != null) {
			builder.append('[').append(this.logPrefix).append("] ");
		}
		if (this.additionalLogInfo != null) {
			builder.append('(').append(this.additionalLogInfo).append(") ");
		}
		builder.append(text);
		return builder.toString();
	}

	/**
	 * Case-insensitive mapping from a URL type name to a command suffix. The auto-logon types
	 * share suffixes with their plain forms, so "workflowAutoLogonSchedule" gives "schedule.cmd".
	 * An unknown type gives "", which leaves the bare base URL.
	 */
	private String getExtendedPath(final String type) {
		if (type.equalsIgnoreCase("workflowTokenActive")) {
			return WORKFLOW_TOKEN_ACTIVE;
		} else if (type.equalsIgnoreCase("workflowTokenWaiting")) {
			return WORKFLOW_TOKEN_WAITING;
		} else if (type.equalsIgnoreCase("workflowExecute")) {
			return WORKFLOW_EXECUTE;
		} else if (type.equalsIgnoreCase("workflowSchedule")) {
			return WORKFLOW_SCHEDULE;
		} else if (type.equalsIgnoreCase("workflowAutoLogonExecute")) {
			return WORKFLOW_EXECUTE;
		} else if (type.equalsIgnoreCase("workflowAutoLogonSchedule")) {
			return WORKFLOW_SCHEDULE;
		} else if (type.equalsIgnoreCase("workflowTokenAutoLogonAnswer")) {
			return WORKFLOW_TOKEN_WAITING;
		}

		return "";
	}

	/**
	 * True only for the three auto-logon type names; the URL builders then add the parameter
	 * mode=autologin.
	 */
	private boolean isAutologinMode(final String type) {
		if (type.equalsIgnoreCase("workflowAutoLogonExecute")) {
			return true;
		} else if (type.equalsIgnoreCase("workflowAutoLogonSchedule")) {
			return true;
		} else if (type.equalsIgnoreCase("workflowTokenAutoLogonAnswer")) {
			return true;
		}
		return false;
	}

	public JSUrl getWorkflowTokenURL(final String type, final JSWorkflowToken workflowToken, final Boolean secure) {
		boolean isHTTPS = false;
		if (secure != null) {
			isHTTPS = secure;
		}
		// The base URL comes from WebServerHelper for HTTP or HTTPS, with null secure meaning
		// HTTP, and the suffix is appended directly. Type "workflowTokenAutoLogonAnswer" appends
		// "answer.cmd" and then adds the id and mode=autologin parameters.
		final String baseUrl = WebServerHelper.findWebOperatorBaseUrl(isHTTPS) + getExtendedPath(type);
		try {
			final URL url = new URL(baseUrl);
			final JSUrl jsUrl = (JSUrl) Definitions.newScriptableObject(this, url);
			jsUrl.jsFunction_addParameter("id", workflowToken.jsGet_id());
			if (isAutologinMode(type)) {
				jsUrl.jsFunction_addParameter("mode", "autologin");
			}
			return jsUrl;
		} catch (final MalformedURLException e) {
			IgnoredException.ignore("Chained exception", e);
			throw new EvaluatorException("Bad server config");
		}
	}

	public JSUrl getWorkflowTokenURLForServer(final String type, final JSWorkflowToken workflowToken, final String host, final String port, final Boolean secure) {
		// Unlike getWorkflowTokenURL, the address uses an explicit or system-property host and
		// port, with the path "/vso-webclient/" followed by the suffix.
		final JSUrl jsUrl = constructJsUrlWithSuffix(host, port, secure, "/" + WEBAPPNAME_3_0 + "/" + getExtendedPath(type));
		jsUrl.jsFunction_addParameter("id", workflowToken.jsGet_id());
		if (isAutologinMode(type)) {
			jsUrl.jsFunction_addParameter("mode", "autologin");
		}
		return jsUrl;
	}

	private JSUrl constructJsUrlWithSuffix(final String host, final String port, final Boolean secure, final String suffix) {
		// Only Boolean.TRUE selects https; null or false gives http.
		final String protocol = (secure == null || !secure == true) ? "http" : "https";
		String targetHost;
		if (host == null) {
			// A null host falls back to the server.bind.address system property; when that is also
			// unset, the script gets "Service not available".
			targetHost = System.getProperty("server.bind.address");
			if (targetHost == null) {
				throw new EvaluatorException("Service not available");
			}
		} else {
			targetHost = host;
		}
		String targetPort;
		if (port == null) {
			// A null port reads the HTTP or HTTPS port property that matches the protocol, and
			// "8080" is used for both protocols when that property is missing. Host "h", no port,
			// secure true and an https property of "8281" give https, h and 8281.
			if (secure == null || secure == false) {
				targetPort = System.getProperty("ch.dunes.http-server.port");
			} else {
				targetPort = System.getProperty("ch.dunes.https-server.port");
			}
			if (targetPort == null) {
				targetPort = "8080";
			}
		} else {
			targetPort = port;
		}
		// IPHelper builds and escapes the URL from the protocol, host, port and the path pieces
		// "/" and suffix.
		final String baseUrl = IPHelper.buildEscapedUrl(protocol, targetHost, targetPort, new String[] { "/", suffix });
		JSUrl jsUrl = null;
		try {
			final URL url = new URL(baseUrl);
			jsUrl = (JSUrl) Definitions.newScriptableObject(this, url);
		} catch (final MalformedURLException e) {
			IgnoredException.ignore("Chained exception", e);
			throw new EvaluatorException("Bad server config");
		}
		return jsUrl;
	}

	public JSUrl getWorkflowURL(final String type, final JSWorkflow workflow, final Boolean secure) {
		boolean isHTTPS = false;
		if (secure != null) {
			isHTTPS = secure;
		}
		// Same steps as getWorkflowTokenURL, except that the id parameter comes from the workflow
		// rather than a token.
		final String baseUrl = WebServerHelper.findWebOperatorBaseUrl(isHTTPS) + getExtendedPath(type);
		try {
			final URL url = new URL(baseUrl);
			final JSUrl jsUrl = (JSUrl) Definitions.newScriptableObject(this, url);
			jsUrl.jsFunction_addParameter("id", workflow.jsGet_id());
			if (isAutologinMode(type)) {
				jsUrl.jsFunction_addParameter("mode", "autologin");
			}
			return jsUrl;
		} catch (final MalformedURLException e) {
			IgnoredException.ignore("Chained exception", e);
			throw new EvaluatorException("Bad server config");
		}
	}

	public JSUrl getWorkflowURLForServer(final String type, final JSWorkflow workflow, final String host, final String port, final Boolean secure) {
		// Same address rules as getWorkflowTokenURLForServer, with the id taken from the workflow.
		final JSUrl jsUrl = constructJsUrlWithSuffix(host, port, secure, "/" + WEBAPPNAME_3_0 + "/" + getExtendedPath(type));
		jsUrl.jsFunction_addParameter("id", workflow.jsGet_id());
		if (isAutologinMode(type)) {
			jsUrl.jsFunction_addParameter("mode", "autologin");
		}
		return jsUrl;

	}

	public JSUrl customEventUrl(final String eventName, final Boolean secure) {
		boolean isHTTPS = false;
		if (secure != null) {
			isHTTPS = secure;
		}
		// findBaseUrl returning null is reported as "Service not available"; otherwise the event
		// name goes into the EventName parameter.
		final String baseUrl = WebServerHelper.findBaseUrl(isHTTPS);
		if (baseUrl != null) {
			try {
				final URL url = new URL(baseUrl);
				final JSUrl jsUrl = (JSUrl) Definitions.newScriptableObject(this, url);
				jsUrl.jsFunction_addParameter("EventName", eventName);
				return jsUrl;
			} catch (final MalformedURLException e) {
				IgnoredException.ignore("Chained exception", e);
				throw new EvaluatorException("Bad server config");
			}
		} else {
			throw new EvaluatorException("Service not available");
		}
	}

	public JSUrl customEventUrlforServer(final String eventName, final String host, final String port, final Boolean secure) {
		// Uses a fixed web-control path, with host and port resolved as in
		// constructJsUrlWithSuffix.
		final JSUrl jsUrl = constructJsUrlWithSuffix(host, port, secure, "/vmware-vmo-webcontrol/SendCustomEvent");
		jsUrl.jsFunction_addParameter("EventName", eventName);
		return jsUrl;
	}

	public String nextUUID() {
		return UUID.randomUUID().toString();
	}

	public Object getModule(final Object object) {
		// Calls the script "Module" constructor with the argument and the factory through the
		// current Rhino Context, so it must run on a thread that has entered a Context.
		final ActionModule module = (ActionModule) Context.getCurrentContext().newObject(this, "Module",
				new Object[] { object, this.factory });
		return module;
	}

	public Object[] getAllModules() {
		Object[] result = null;
		try {
			// Creates one Module per root script module category, from its name and in iteration
			// order. Any failure, remote or cast, is logged and rethrown with its message.
			final Collection<?> all = this.factory.getRootScriptModuleCategorys();
			result = new Object[all.size()];
			int i = 0;
			for (final Iterator<?> iter = all.iterator(); iter.hasNext();) {
				final ScriptModuleCategory smc = (ScriptModuleCategory) iter.next();
				final ActionModule am = (ActionModule) Definitions.createNewScriptableObject(this, "Module",
						new Object[] { smc.getName(), this.factory });
				result[i] = am;
				i++;
			}
			return result;
		} catch (final Exception e) {
			scriptingLog.error("getAllModules()", e);
			throw new EvaluatorException("Server error : " + e.getMessage());
		}
	}

	public String decimalToHex(final Object value) {
		if (value != null) {
			try {
				// Parsed as a double and cast to int, so fractions are dropped and out-of-range
				// values clamp to the int limits. "255.9" gives "FF", and "-1" gives "FFFFFFFF" as
				// a two's-complement int.
				final double val = Double.parseDouble(value.toString());
				return Integer.toHexString((int) val).toUpperCase();
			} catch (final NumberFormatException e) {
				IgnoredException.ignore("Chained exception", e);
				throw new EvaluatorException(value + " is not in decimal format");
			}
		}
		// Null in gives null out, without an error.
		return null;
	}

	public Integer hexToDecimal(final Object value) {
		if (value != null) {
			try {
				// Accepts an optional sign and either letter case: "ff" gives 255 and "-1A" gives
				// -26. A value beyond the int range or one with a "0x" prefix is reported as not
				// hexadecimal.
				return Integer.valueOf(value.toString(), 16);
			} catch (final NumberFormatException e) {
				IgnoredException.ignore("Chained exception", e);
				throw new EvaluatorException(value + " is not in hexadecimal format");
			}
		}
		return null;
	}

	public String extractDirectory(final Object source) {
		if (source != null) {
			String path = source.toString();
			// A JSFile contributes its path; any other value uses toString, so plain strings pass
			// through unchanged.
			if (source instanceof JSFile) {
				path = ((JSFile) source).jsGet_path();
			}
			return FileHelper.getDirectory(path);
		}
		return null;
	}

	public String extractFileName(final Object source) {
		if (source != null) {
			String path = source.toString();
			// Same JSFile-or-toString path choice as extractDirectory.
			if (source instanceof JSFile) {
				path = ((JSFile) source).jsGet_path();
			}
			return FileHelper.getFileName(path);
		}
		return null;
	}

	public String extractFileNameExtension(final Object source) {
		if (source != null) {
			String path = source.toString();
			// Same JSFile-or-toString path choice as extractDirectory.
			if (source instanceof JSFile) {
				path = ((JSFile) source).jsGet_path();
			}
			return FileHelper.getExtension(path);
		}
		return null;
	}

	public String extractFileNameWithoutExtension(final Object source) {
		if (source != null) {
			String path = source.toString();
			// Same JSFile-or-toString path choice as extractDirectory.
			if (source instanceof JSFile) {
				path = ((JSFile) source).jsGet_path();
			}
			return FileHelper.getNameWithoutExtension(path);
		}
		return null;
	}

	public String formatBinaryValue(final Object source) {
		if (source != null) {
			try {
				final Double d = Double.parseDouble(source.toString());
				// Rounds to whole units before formatting, so "1023.6" is formatted as 1024.
				return FileHelper.getReadableBinaryValue(Math.round(d));
			} catch (final NumberFormatException e) {
				IgnoredException.ignore("Chained exception", e);
				throw new EvaluatorException(source + " has not the right format");
			}
		}
		return null;
	}

	public String getTempDirectory() {
		String ret = FileHelper.getTempDir();
		if (ret == null) {
			// Falls back to "/tmp" when FileHelper gives no directory; getTempDir instead reads
			// java.io.tmpdir directly, with no fallback.
			ret = "/tmp";
		}
		return ret;
	}

	public String appendToPath(final Object root, final String toAdd) {
		// Both arguments are required; root may be a JSFile, whose path is used, or any value
		// whose toString is a path.
		if (root == null) {
			throw new EvaluatorException("root argument cannot be null");
		}
		if (toAdd == null) {
			throw new EvaluatorException("toAdd argument cannot be null");
		}
		String path = root.toString();
		if (root instanceof JSFile) {
			path = ((JSFile) root).jsGet_path();
		}
		return FileHelper.appendToPath(path, toAdd);
	}

	public String formatDate(final Object date, final String pattern) {
		final Object javaObj = Definitions.toJavaObject(date);
		// Unwraps first so that a script Date is accepted; null or non-date input is rejected
		// before any formatting.
		if (!(javaObj instanceof Date)) {
			throw new EvaluatorException("date argument must be a date and non null");
		}
		// Without a pattern the default-locale date-time format is used; an invalid pattern makes
		// SimpleDateFormat throw, which is reported as a pattern error.
		DateFormat format = DateFormat.getDateTimeInstance();
		try {
			if (pattern != null) {
				format = new SimpleDateFormat(pattern);
			}
		} catch (final Exception e) {
			IgnoredException.ignore("Chained exception", e);
			throw new EvaluatorException("Unable to create a formatter from pattern : " + pattern);
		}
		try {
			return format.format(javaObj);
		} catch (final Exception e) {
			IgnoredException.ignore("Chained exception", e);
			throw new EvaluatorException("Unable to format date [" + javaObj + "] using pattern : " + pattern);
		}
	}

	public String formatNumber(final Object aNumber, final String pattern) {
		final Object javaObj = Definitions.toJavaObject(aNumber);
		if (!(javaObj instanceof Number)) {
			throw new EvaluatorException("aNumber argument must be a Number and non null");
		}
		// A default-locale DecimalFormat is used when no pattern is given; pattern "#,##0.00" with
		// 1234.5 gives "1,234.50" in an English locale.
		DecimalFormat format = new DecimalFormat();
		try {
			if (pattern != null) {
				format = new DecimalFormat(pattern);
			}
		} catch (final Exception e) {
			IgnoredException.ignore("Chained exception", e);
			throw new EvaluatorException("Unable to create a formatter from pattern : " + pattern);
		}
		try {
			return format.format(javaObj);
		} catch (final Exception e) {
			IgnoredException.ignore("Chained exception", e);
			throw new EvaluatorException("Unable to format number [" + javaObj + "] using pattern : " + pattern);
		}
	}

	public boolean isHostReachable(final String hostOrIp, final Object timout) throws IOException {
		// Timeout in milliseconds, 1000 by default; unparseable text also means 1000, and
		// fractions are truncated.
		int value = 1000;
		if (timout != null) {
			try {
				value = (int) Double.parseDouble(timout.toString());
			} catch (final Exception ex) {
				value = 1000;
			}
		}
		try {
			// Every failure, including an unknown host or a negative timeout, yields false rather
			// than an error.
			return InetAddress.getByName(hostOrIp).isReachable(value);
		} catch (final Exception ex) {
			IgnoredException.ignore(ex);
		}
		return false;
	}

	public String resolveHostName(final String hostName) {
		try {
			// Returns the textual IP address, or null instead of an error when the host is
			// unknown.
			return InetAddress.getByName(hostName).getHostAddress();
		} catch (final UnknownHostException e) {
			IgnoredException.ignore(e);
		}
		return null;
	}

	public String resolveIpAddress(final String ipAddress) {
		if (ipAddress == null) {
			throw new EvaluatorException("ipAddress cannot be null!");
		}
		try {
			final InetAddress address = InetAddress.getByName(ipAddress);
			// getHostName does a reverse lookup and returns the address text itself when no name
			// is found; only input that cannot be resolved raises the error.
			return address.getHostName();
		} catch (final UnknownHostException e) {
			IgnoredException.ignore("Chained exception", e);
			throw new EvaluatorException("Cannot resolve host for address: " + ipAddress);
		}
	}

	/**
	 * Compares two version numbers such as "1.0.0.100142" and "1.0.0.897154".
	 *
	 * @param v1
	 *                     first version
	 * @param v2
	 *                     second version
	 * @return the result of the comparison of both versions
	 */
	public Number compareVersionNumber(final String v1, final String v2) {
		return VersionUtil.compareVersions(v1, v2);
	}

	/**
	 * Internal function.<br>
	 * Returns the class name for scriptable objects, otherwise the simple Java class name.
	 *
	 * @param jsobj
	 * @return the class name
	 */
	public String getObjectClassName(final Object jsobj) {
		final Object javaObject = Definitions.toJavaObject(jsobj);
		// Tests the original argument: scriptable objects report their script class name, so this
		// object gives "System". For other values the simple Java class name of the argument as
		// passed is returned, and a value that unwraps to null is rejected.
		if (jsobj instanceof Scriptable) {
			return ((Scriptable) jsobj).getClassName();
		} else if (javaObject != null) {
			return jsobj.getClass().getSimpleName();
		}
		throw new EvaluatorException("Cannot get class name from null object");
	}

	/**
	 * Get the best matching type name for the object.
	 *
	 * @param jsobj
	 * @return the type name
	 */
	public String getObjectType(final Object jsobj) {
		final Object javaObject = Definitions.toJavaObject(jsobj);
		// The type name is chosen by the shared TypeConverter from the unwrapped object.
		return TypeConverter.getSharedConverter().getBestMatchingTypeForObject(javaObject);
	}

	/**
	 * Convert the object to a String and return the resource ID. Can throw an exception when the object does not have an ID.
	 *
	 * @param jsobj
	 * @return the id of the object
	 */
	public String getObjectId(final Object jsobj) {
		final Object javaObject = Definitions.toJavaObject(jsobj);
		String idValue = null;
		try {
			// Builds the object's string form through StringRepresentation. When that string
			// parses as a URI, the URI's id is returned, otherwise the whole string.
			final StringRepresentation stringRep = new StringRepresentation(javaObject);
			final String stringValue = stringRep.getStringValue();
			try {
				final URI uri = new URI(stringValue);
				idValue = uri.getId();
			} catch (final MalformedURIException e) {
				idValue = stringValue;
			}
		} catch (final UnsupportedTypeException e) {
			IgnoredException.ignore("Chained exception", e);
			throw new EvaluatorException("Object does not have an 'id'");
		} catch (final ConvertorException e) {
			IgnoredException.ignore("Chained exception", e);
			throw new EvaluatorException("Cannot get object 'id' : " + e.getMessage());
		}
		return idValue;
	}

	/**
	 * Get the plugin name for a sdk or property object.
	 *
	 * @param jsobj
	 * @return the plugin name of the object (such as ESX) or "Server".
	 */
	public String getObjectPluginName(final Object jsobj) {
		final Object javaObject = Definitions.toJavaObject(jsobj);
		// For finder results and property beans the plugin name is the text before the first colon
		// of the type, so "Abc:Host" gives "Abc". A type with no colon falls through to the later
		// checks.
		if (javaObject instanceof FinderResult) {
			final String type = ((FinderResult) javaObject).getType();
			final int i = type.indexOf(':');
			if (i != -1) {
				return type.substring(0, i);
			}
		}
		if (javaObject instanceof IPropertyBean) {
			final String type = ((IPropertyBean) javaObject).getType();
			final int i = type.indexOf(':');
			if (i != -1) {
				return type.substring(0, i);
			}
		}
		// This test uses the raw argument, not the unwrapped object.
		if (jsobj instanceof ISDKObject) {
			return ((ISDKObject) jsobj).getPluginName();
		}
		// Anything else, including null, counts as "Server".
		return "Server";
	}

	public boolean isNotFound(final Object any) {
		// Unwraps first so that a wrapped not-found object is also recognised.
		if (Definitions.toJavaObject(any) instanceof NotFoundObject) {
			return true;
		}
		return false;
	}

	public Object filterAuthorized(final Object source) {
		try {
			final Object javaObject = Definitions.toJavaObject(source);
			// Filters the unwrapped value and wraps the result for the script; any error,
			// including a server failure during a check, is reported as an authorization error.
			return Definitions.newScriptableObject(this, _filterAuthorized(javaObject));
		} catch (final Exception e) {
			IgnoredException.ignore("Chained exception", e);
			throw new EvaluatorException("Unable to check authorization, reason : " + e.getMessage());
		}
	}

	/**
	 * Return the object if authorized, otherwise null. Nested arrays and values found in hashtables are traversed.
	 */
	private Object _filterAuthorized(final Object source) throws RemoteException, DunesServerException {
		final Object javaObject = Definitions.toJavaObject(source);

		// Handle array
		if (javaObject.getClass().isArray()) {
			final List<Object> result = new ArrayList<>();
			final int len = Array.getLength(javaObject);
			for (int i = 0; i < len; i++) {
				final Object o = Array.get(javaObject, i);
				final Object authorized = _filterAuthorized(o);
				if (authorized != null) {
					result.add(authorized);
				}
			}

			final Object[] arrayResult = new Object[result.size()];
			return result.toArray(arrayResult);
		}

		// Hashtables are changed in place. Entries whose value is denied are removed through the
		// iterator, entries whose value filtered to an array get that array, and other values are
		// kept as they were.
		if (javaObject instanceof Hashtable) {
			final Map<?, ?> map = (Map<?, ?>) javaObject;
			final Set<?> entries = map.entrySet();
			for (final Iterator<?> iterator = entries.iterator(); iterator.hasNext();) {
				final Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
				final Object value = entry.getValue();
				final Object filteredValue = _filterAuthorized(value);

				if (filteredValue == null) {
					iterator.remove();
				} else if (filteredValue instanceof Object[]) {
					((Map.Entry<Object, Object>) entry).setValue(filteredValue);
				}

			}
			return javaObject;
		}

		// A leaf counts as authorized only if fetching its value through the factory, in server
		// mode with authorizedOnly set, succeeds; any exception means denied.
		boolean authorized = true;
		try {
			final StringRepresentation rep = new StringRepresentation(javaObject);
			final ConvertorContext context = new ConvertorContext(ConvertorContext.Mode.Server);
			context.setAuthorizedOnly(true);
			rep.fetchObjectValue(this.factory, context);
		} catch (final Exception e) { // If error the element has not been found
			authorized = false; // Denied! But don't trouble with stack trace here, since it is OK that elements get filtered out
		}
		// Returns the original argument rather than the unwrapped object, so an authorized leaf
		// keeps its wrapping.
		return authorized ? source : null;
	}

	/**
	 * Get a <i>date</i> entered in <i>text</i> in natural language, based on a <i>refDate</i>.
	 *
	 * @param input
	 *     an <i>input</i> string containing a date. Can be null or empty.
	 * @param refDate
	 *     a reference date, the one given by the user
	 */
	public Object getDate(final Object input, Object refDate) {

		// get java Objects:
		refDate = Definitions.toJavaObject(refDate);

		// cast parameters to their native java type:
		Date refDateReal = null;
		// Any reference that is not a Date, including null, is passed to DateHelper as null.
		if (refDate instanceof Date) {
			refDateReal = (Date) refDate;
		}
		// Null input stays null; any other value is passed as its toString text.
		final String strInput = (input != null) ? input.toString() : null;

		final Object result = DateHelper.naturalInputDate(strInput, refDateReal);
		return Definitions.newScriptableObject(this, result);
	}

	/**
	 * Formats a duration given in milliseconds.
	 *
	 * @param milisecond
	 *                             can not be null
	 * @param showMili
	 *                             optionnal, by default false
	 * @param showZero
	 *                             optionnal, by default false
	 *
	 * @return the formatted duration
	 */
	public Object formatDuration(final Object milisecond, final Object showMili, final Object showZero) {
		try {
			boolean showMillisecond = false;
			boolean showLeadingZeros = false;

			final Object millis = Definitions.toJavaObject(milisecond);
			if (!(millis instanceof Number)) {
				throw new EvaluatorException("milisecond argument must be a Number and not null");
			}

			// Null or undefined flags mean false; any other value that is not a Boolean is
			// rejected.
			if (showMili != null && !(showMili instanceof Undefined)) {
				final Object javaObj = Definitions.toJavaObject(showMili);
				if (!(javaObj instanceof Boolean)) {
					throw new EvaluatorException("showMili argument must be a Boolean");
				}
				showMillisecond = (Boolean) javaObj;
			}

			if (showZero != null && !(showZero instanceof Undefined)) {
				final Object javaObj = Definitions.toJavaObject(showZero);
				if (!(javaObj instanceof Boolean)) {
					throw new EvaluatorException("showZero argument must be a Boolean");
				}
				showLeadingZeros = (Boolean) javaObj;
			}

			// The milliseconds are taken through longValue, so fractions are dropped.
			final String duration = TimeHelper.formatDuration(((Number) millis).longValue(),
					showMillisecond, showLeadingZeros);

			return Definitions.newScriptableObject(this, duration);

		} catch (final Exception e) {
			throw new EvaluatorException("Unable to format duration (" + e.getMessage() + ")");
		}
	}

	/**
	 * Converts the object to its "pojo" string representation.
	 *
	 * @param any
	 * @return the string representation
	 * @throws ConvertorException
	 * @throws UnsupportedTypeException
	 */
	public String pojoToString(final Object any) throws UnsupportedTypeException, ConvertorException {
		final Object javaObj = Definitions.toJavaObject(any);
		final StringBuffer buff = new StringBuffer();
		// Writes the "pojo" string form using a default ConvertorContext; converter exceptions
		// propagate to the caller unchanged.
		TypeConverter.getSharedConverter().toString(buff, "pojo", javaObj, new ConvertorContext());
		return buff.toString();
	}

	/**
	 * Converts a "pojo" string representation back to an object.
	 *
	 * @param value
	 * @return the object
	 * @throws ConvertorException
	 * @throws UnsupportedTypeException
	 */
	public Object stringToPojo(final String value) throws UnsupportedTypeException, ConvertorException {
		// Reverse of pojoToString: the factory is passed so the converter can resolve objects, and
		// the result is wrapped for the script.
		final Object obj = TypeConverter.getSharedConverter().toObject("pojo", value, this.factory);
		return Definitions.newScriptableObject(this, obj);
	}

	public String getOsName() {
		return System.getProperty("os.name");
	}

	public String getTempDir() {
		return System.getProperty("java.io.tmpdir");
	}

	/**
	 * Create a temporary file on the local file system having an optional suffix
	 *
	 * @param suffix
	 *                     optional suffix of the file name (examples: ".txt"; ".xml")
	 * @return the created file
	 * @throws IOException
	 */
	public File createTempFile(String suffix) throws IOException {
		// With a null suffix File.createTempFile uses ".tmp"; the file is created in
		// java.io.tmpdir with a fixed prefix and is not deleted here.
		if ("undefined".equals(suffix)) // works also if suffix is JS null/undefined
			suffix = null;
		return File.createTempFile("vco-", suffix);
	}

	public Object getDateFromFormat(final Object date, final Object pattern) {
		// Default pattern of year-month-day followed by 24-hour time with seconds, used when the
		// pattern is null or undefined.
		String formatPattern = "yyyy-MM-dd HH:mm:ss";
		if (date == null || date instanceof Undefined) {
			throw new EvaluatorException("date argument must be not null");
		}
		if (pattern != null && !(pattern instanceof Undefined)) {
			// The pattern must be a String, since it is cast directly.
			formatPattern = (String) pattern;
		}
		DateFormat format = DateFormat.getDateTimeInstance();
		try {
			format = new SimpleDateFormat(formatPattern);
		} catch (final Exception e) {
			throw new EvaluatorException("Unable to create a formatter from pattern : " + formatPattern);
		}
		try {
			// The date must be a String. Other types fail the cast and, like unparsable text, are
			// reported as a parse error. The parser is lenient by default, so out-of-range fields
			// roll over instead of failing.
			return format.parse((String) date);
		} catch (final Exception e) {
			IgnoredException.ignore("Chained exception", e);
			throw new EvaluatorException("Unable to parse date [" + date + "] using pattern : " + formatPattern);
		}
	}
}
