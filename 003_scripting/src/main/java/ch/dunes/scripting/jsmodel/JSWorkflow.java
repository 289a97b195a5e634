/*
 * Wraps a Workflow model object as the script object named "Workflow", exposing its name, items,
 * parameters, attributes, version history, executions and log events as script-visible values.
 * Scripts can run the workflow with execute, or create a one-time or recurring Task with schedule
 * or scheduleRecurrently. Both paths serialize a properties map into WorkflowTokenAttribute
 * strings through the shared TypeConverter, append token-scope values from the enclosing execution
 * context, and hand the result to the factory. The URL builders resolve host, port and protocol
 * from arguments, system properties or defaults, and return a JSUrl carrying workflowId and login
 * parameters. The scope captured in createInstance is the only route to the execution context.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.Attribute;
import ch.dunes.model.IArgument;
import ch.dunes.model.ILogFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.LogQuery;
import ch.dunes.model.client.LogQueryResult;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.model.task.Task;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowImageGenerator;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.RecurrencePattern;
import ch.dunes.util.UserToken;
import ch.dunes.util.security.PasswordTokenUtils;
import ch.dunes.vso.sdk.api.ISamlToken;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.vso.sdk.api.IUsernamePasswordToken;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class JSWorkflow extends JSObject {
	
    private static final long serialVersionUID = 1L;

	/**
	 * Reserved keys in the properties map that scheduleWorkflow reads to override the task name,
	 * running user name and running password. They are not removed from the map, so a workflow
	 * input with the same name would also receive the value.
	 */
	private static final String USERNAME = "__username";
	private static final String PASSWORD = "__password";
	private static final String TASK_NAME = "__taskName";
	
	/**
	 * Page path appended under the webview folder by getWebviewWorkflowUrl when the caller passes
	 * no page or an empty one.
	 */
	public static final String WEBFORM_PAGE_URL = "system/vso/pages/form.html";
	
	/**
	 * Application and folder segments used in every URL path built here; the folder is fixed for
	 * plain workflow URLs and is only the default for webview URLs.
	 */
	public static final String WEBVIEW_APP_NAME = "vmo";
	public static final String DEFAULT_WEBVIEW_URL_FOLDER = "weboperator";
	
	public static final String WORKFLOW_EXECUTE_3_0 = "execute.cmd";
	public static final String WORKFLOW_SCHEDULE_3_0 = "schedule.cmd";
	public static final String WEBAPPNAME_3_0 = "vso-webclient";

	/**
	 * Values of the cmd query parameter: the execute value for execution URLs and the schedule
	 * value for scheduling URLs.
	 */
	public static final String WORKFLOW_EXECUTE_3_2 = "execute";
	public static final String WORKFLOW_SCHEDULE_3_2 = "schedule";
	public static final String WEBAPPNAME_3_2 = "vmo";
	public static final String WEBVIEWNAME_3_2 = "weboperator";

	public static final String JS_NAME = "Workflow";
	
	/**
	 * Scope given to createInstance; getExecutionContext walks up from it to find the scripting
	 * root, and it stays null for objects not created through createInstance.
	 */
	private Scriptable parent;
	
	/**
	 * Builds the object through the current Rhino Context, so a Context must be active on the
	 * calling thread. A null model object yields null rather than an error, and any failure during
	 * creation is rethrown as an EvaluatorException.
	 */
	public static JSObject createInstance(Scriptable scope, Object vh) throws EvaluatorException {
		if (vh == null) {
			return null;
		}
		// Create object
		Context ctx = Context.getCurrentContext();
		JSObject myObject = null;
		try {
			Object[] args = { vh };
			myObject = (JSObject) ctx.newObject(scope, JS_NAME, args);
			myObject.setModelObject(vh);
			((JSWorkflow) myObject).parent = scope;
			return myObject;
		} catch (Exception e) {
			throw new EvaluatorException("Cannot create Workflow object : " + e);
		}
	}

	/** 
	* Returns the inner workflow object. 
	*/
	private Workflow getWorkflow() {
		// The cast throws ClassCastException if the model object set on this wrapper is not a
		// Workflow.
		return (Workflow) m_dbObject;
	}
	
    /**
     * Renders the workflow diagram into the named file. Any exception while opening the file or
     * generating the image is passed to IgnoredException.ignore and not rethrown, so the script
     * call always returns normally. The finally block closes the stream only when it was opened.
     */
    public void jsFunction_saveSchemaImageToFile(String file) {
    	FileOutputStream out = null;
    	try {
			out = new FileOutputStream(file);
			WorkflowImageGenerator.generateImage(getWorkflow(), out);
		} catch (FileNotFoundException e) {
			IgnoredException.ignore(e);
		} catch (Exception e) {
			IgnoredException.ignore(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					IgnoredException.ignore(e);
				}
			}
		}
    }	
	
    public String jsGet_name() {
        return getWorkflow().getName();
    }

    public String jsGet_description() {
        return getWorkflow().getDescription();
    }
    
    public JSWorkflowCategory jsGet_workflowCategory() {
        WorkflowCategory wflc = getWorkflow().getWorkflowCategory();
        
        // The category is wrapped with this object as parent scope, so the resulting wrapper sits
        // under the same scope chain.
        return (JSWorkflowCategory) Definitions.newScriptableObject(this, wflc);
    }
    
    public String jsGet_version() {
        return getWorkflow().getVersion();
    }

	public JSWorkflowItem jsGet_firstItem() {
		// Content is loaded before the root item is read, so the root comes from the loaded
		// workflow.
		getWorkflow().loadContent();
		WorkflowItem wi = getWorkflow().getRootWorkflowItem();

		JSWorkflowItem result = (JSWorkflowItem) Definitions.newScriptableObject(this, wi);
		return result;
	}
	
	public int jsGet_numberOfItem() {
		return getWorkflow().getWorkflowItems().size();
	}
	
	/**
	 * Each WorkflowItem becomes a JSWorkflowItem in the collection's iteration order, with a
	 * separate counter because a Collection has no index. The Java array is then wrapped as a
	 * script array; an empty collection yields an empty array.
	 */
	public Object jsGet_items() {
		getWorkflow().loadContent();
		Collection<?> all = getWorkflow().getWorkflowItems();
		JSWorkflowItem[] result = new JSWorkflowItem[all.size()];
		int i = 0;
        Iterator<?> iter = all.iterator();
		while (iter.hasNext()) {
			WorkflowItem wi = (WorkflowItem) iter.next();
			result[i] = (JSWorkflowItem) Definitions.newScriptableObject(this, wi);
			i++;
		}
        return Definitions.newScriptableObject(this, result);
	}

	public Object jsGet_inParameters() {
		getWorkflow().loadContent();
		Collection<ScriptModuleParameter> all = getWorkflow().getParameters();
		JSParameter[] result = new JSParameter[all.size()];
		int i = 0;
        Iterator<ScriptModuleParameter> iter = all.iterator();
		while (iter.hasNext()) {
		    ScriptModuleParameter smp = iter.next();
			result[i] = (JSParameter) Definitions.newScriptableObject(this, smp);
			i++;
		}
        return Definitions.newScriptableObject(this, result);
	}

	public Object jsGet_outParameters() {
		getWorkflow().loadContent();
		Collection<ScriptModuleParameter> all = getWorkflow().getOutParameters();
		JSParameter[] result = new JSParameter[all.size()];
		int i = 0;
        Iterator<ScriptModuleParameter> iter = all.iterator();
		while (iter.hasNext()) {
            ScriptModuleParameter smp = iter.next();
			result[i] = (JSParameter) Definitions.newScriptableObject(this, smp);
			i++;
		}
        return Definitions.newScriptableObject(this, result);
	}
	
    public Object jsGet_attributes() {
        getWorkflow().loadContent();
        Collection<Attribute> all = getWorkflow().getAttributes();
        JSAttribute[] result = new JSAttribute[all.size()];
        int i = 0;
        Iterator<Attribute> iter = all.iterator();
        while (iter.hasNext()) {
            Attribute smp = iter.next();
            result[i] = (JSAttribute) Definitions.newScriptableObject(this, smp);
            // Each attribute wrapper also gets the workflow's factory; the cast throws
            // ClassCastException if that factory is not an IVSOFactory.
            result[i].setFactory((IVSOFactory) getWorkflow().getFactory());
            i++;
        }
        return Definitions.newScriptableObject(this, result);
    }    
	
	public Object jsGet_versionHistoryItems() {
		getWorkflow().loadContent();
		Collection<VersionHistoryItem> all = getWorkflow().getVersionHistory().getVersionHistoryItems();
		JSVersionHistoryItem[] result = new JSVersionHistoryItem[all.size()];
		int i = 0;
        Iterator<VersionHistoryItem> iter = all.iterator();
		while (iter.hasNext()) {
		    VersionHistoryItem vhi = iter.next();
			result[i] = (JSVersionHistoryItem) Definitions.newScriptableObject(this, vhi);
			i++;
		}
        return Definitions.newScriptableObject(this, result);
	}	
	
	/**
	 * Maps each input parameter name to its type string in a Properties object. For example, one
	 * parameter "count" of type "number" gives {count=number}. A repeated name keeps the last
	 * type, and Properties rejects a null name or type with NullPointerException.
	 */
	public Object jsGet_parameterInfos() {
		
		Properties prop = new Properties();
		Collection<ScriptModuleParameter> params = getWorkflow().getParameters();
		Iterator<ScriptModuleParameter> iter = params.iterator();
		
		while (iter.hasNext()) {
			ScriptModuleParameter param = iter.next();
			prop.setProperty(param.getName(), param.getType());
		}
		
		return Definitions.newScriptableObject(this, prop);
	}
	
	@Override
	public String getClassName() {
		return JS_NAME;
	}

	/**
	 * The token defaults to the calling user's input token and is replaced by a new UserToken when
	 * uname is given. Only a JSProperties is accepted here, unlike scheduleWorkflow, which also
	 * takes a plain Map. Every exception, including the type check below, reaches the script as
	 * "Cannot execute workflow : " followed by the original message.
	 */
	public Object jsFunction_execute(Object properties, Object uname, String pwd) throws EvaluatorException {
		try {
			IUserToken token = getFactory().getVSOUser().getInputUserToken();
			// An argument omitted in the script arrives as Undefined rather than null, so both
			// must be checked.
			if (uname != null && !(uname instanceof Undefined)) {
				token = new UserToken(uname.toString(), pwd);
			}

			Collection args = new Vector();
			Map<?, ?> values = null;
			if (properties instanceof JSProperties) {
			    values = ((JSProperties) properties).getHashMap();
			} else {
				throw new EvaluatorException("First parameter is not a Properties object !");
			}

			getWorkflow().getWorkflowItems();
			Collection<ScriptModuleParameter> params = getWorkflow().getParameters();
			Iterator<ScriptModuleParameter> iter = params.iterator();
			while (iter.hasNext()) {
			    ScriptModuleParameter smp = iter.next();
			    // Lookup is by parameter name. Inputs that are missing from the map, or whose
			    // value is null after conversion, get no argument at all. Map keys that match no
			    // input are ignored.
			    Object val = values.get(smp.getName());
		    	val = Definitions.toJavaObject(val);
			    if (val != null) {
    			    WorkflowTokenAttribute wta = new WorkflowTokenAttribute(smp.getName(), smp.getType());
    			    StringBuffer buff = new StringBuffer();
    			    // The value is serialized according to the parameter's declared type, using a
    			    // fresh ConvertorContext for each value; a conversion failure aborts the whole
    			    // execution.
    			    TypeConverter.getSharedConverter().toString(buff, wta.getType(), val, new ConvertorContext());
    				wta.setValue(buff.toString());
    				args.add(wta);
			    }
			}
			
			// Token-scope values are appended after the input arguments, so the inputs come first
			// in args.
			addTokenScopeParameters(args);
			
			String traceId = null;
			String ancestorTokenId = null;
			String logMarker = null;
			// With no execution context, the trace id, ancestor token id and log marker all stay
			// null. A non-String trace value throws ClassCastException, which is reported as
			// "Cannot execute workflow".
			ExecutionContextObject execContext = getExecutionContext();
			if (execContext != null) {
				traceId = (String) execContext.getTraceParameter("traceId");
				ancestorTokenId = (String) execContext.getTraceParameter("ancestorTokenId");
				logMarker = (String) execContext.getTraceParameter("logMarker");
			}
			
			WorkflowToken wt = getFactory().executeWorkflow(getWorkflow().getId(),
                                                            traceId,
                                                            ancestorTokenId,
                                                            null,
                                                            args,
                                                            token);
			// Uses the id of the token just started to attach the log marker from the execution
			// context.
			getFactory().updateWorkflowTokenScriptLogInfo(wt.getId(), logMarker);
			
			// The token is fetched again by id, so the returned wrapper reflects its state after
			// the log-info update rather than the object returned by executeWorkflow.
			wt = getFactory().getWorkflowTokenForId(wt.getId());
			
			return Definitions.newScriptableObject(this, wt);
		} catch (Exception e) {
			throw new EvaluatorException("Cannot execute workflow : " + e.getMessage());
		}
	}
	
	/** 
	* Add token scope parameters and their values. 
	* Is used by the execute and schedule methods.
	* 
	* @param args  the Collection to which the parameters will be added
	* 
	* @throws UnsupportedTypeException 
	* @throws ConvertorException 
	*/
	private void addTokenScopeParameters(Collection args) throws UnsupportedTypeException, ConvertorException {
		if (getExecutionContext() == null) {
			return;
		}
		Set<String> globalParameters = getExecutionContext().parameterNames();
		for (String name : globalParameters) {
			Object val = getExecutionContext().getParameter(name);
	    	val = Definitions.toJavaObject(val);
	    	
		    if (val != null) {
			    WorkflowTokenAttribute wta = new WorkflowTokenAttribute(name, getExecutionContext().getParameterType(name));
			    wta.setScope(IArgument.Scope.TOKEN); // we need a Token scope
			    StringBuffer buff = new StringBuffer();
			    TypeConverter.getSharedConverter().toString(buff, wta.getType(), val, new ConvertorContext());
				wta.setValue(buff.toString());
				args.add(wta);
		    }
		}
	}
	
	/**
	 * Walks from the stored scope through getParentScope and returns the context of the first
	 * IScriptingRoot it meets, even if that context is null. The result is null when parent is
	 * null or no root exists in the chain. Each call repeats the walk.
	 */
	private ExecutionContextObject getExecutionContext() {
		Scriptable root = parent;
		while(root != null) {
			if (root instanceof IScriptingRoot) {
				return ((IScriptingRoot) root).getExecutionContext();
			}
			root = root.getParentScope();
		}
		return null;
	}
	
	public Object jsFunction_scheduleRecurrently(Object properties,
												 Object recurrencePattern, 
   							  					 Object recurrenceCycle,
												 Object startDate,
												 Object endDate,
												 Object uname,
												 String pwd) throws EvaluatorException {
		// Reorders the script arguments into scheduleWorkflow's parameter order.
		return scheduleWorkflow(properties, startDate, endDate, uname, pwd, recurrencePattern, recurrenceCycle);
	}
		
	public Object jsFunction_schedule(Object properties, Object startDate, Object uname, String pwd) throws EvaluatorException {
		// One-time schedule: no end date and no recurrence; an omitted startDate means now.
		return scheduleWorkflow(properties, startDate, null, uname, pwd, null, null);
	}

	/**
	 * Credentials are resolved in order: the caller's input token or uname and pwd, then the name
	 * and password drawn from that token, then the reserved map keys. The task name defaults to
	 * the workflow name. Every exception is rethrown as "Cannot schedule workflow : " followed by
	 * the message.
	 */
	private Object scheduleWorkflow(Object properties, Object startDate, Object endDate, Object uname, String pwd, Object recurrencePattern, Object recurrenceCycle) throws EvaluatorException {
		try {
			IUserToken token = getFactory().getVSOUser().getInputUserToken();
			if (uname != null && !(uname instanceof Undefined)) {
				token = new UserToken(uname.toString(), pwd);
			}

			Collection<WorkflowTokenAttribute> args = new Vector<WorkflowTokenAttribute>();
			Map<?, ?> values = null;
			// Accept plain Maps in addition to JSProperties
			if (properties instanceof JSProperties) {
				values = ((JSProperties) properties).getHashMap();
			}
			else if (properties instanceof Map) {
				values = (Map<?, ?>) properties;
			}
			else {
				throw new EvaluatorException("'properties' parameter is not a Map object !");
			}

			getWorkflow().getWorkflowItems();
			Collection<ScriptModuleParameter> params = getWorkflow().getParameters();
			
			String taskName = getWorkflow().getName();
			String username = null;
			char[] password = null;

			// A username-password token supplies both values. A SAML token supplies its principal
			// plus a password prepared from the factory session id. Any other token leaves both
			// null unless the map overrides them.
			if (token instanceof IUsernamePasswordToken) {
				username = ((IUsernamePasswordToken)token).getUserName();
				password = ((IUsernamePasswordToken)token).getPassword();
			} else if (token instanceof ISamlToken) {
				username = (String) token.getPrincipal();
				password = PasswordTokenUtils.prepare(getFactory().getSessionID()).toCharArray();
			}

			// Map values override the token. For example, {__taskName: "nightly", count: 3} names
			// the task "nightly" and still passes count to a matching input.
			if (values.get(TASK_NAME) != null) {
				taskName = values.get(TASK_NAME).toString();
			}
			
			if (values.get(USERNAME) != null) {
				username = values.get(USERNAME).toString();
			}
			
			if (values.get(PASSWORD) != null) {
				password = values.get(PASSWORD).toString().toCharArray();
			}
			// Inputs are converted exactly as in jsFunction_execute: only non-null values become
			// string attributes typed by the parameter.
			Iterator<ScriptModuleParameter> iter = params.iterator();
			while (iter.hasNext()) {
				ScriptModuleParameter smp = iter.next();
				Object val = values.get(smp.getName());
				
		    	val = Definitions.toJavaObject(val);
		    	
				if (val != null) {
				    WorkflowTokenAttribute wta = new WorkflowTokenAttribute(smp.getName(), smp.getType());
				    StringBuffer buff = new StringBuffer();
				    TypeConverter.getSharedConverter().toString(buff, wta.getType(), val, new ConvertorContext());
					wta.setValue(buff.toString());
					args.add(wta);
				}
			}
			
			addTokenScopeParameters(args);
			
			Task task = new Task(null);
			task.setName(taskName);
			// The end date is cleared first, so one-time tasks and recurring tasks without an
			// endDate carry no end date.
			task.setRecurrenceEndDate(null);
			// recurrenceCycle must be supplied whenever a pattern is, because both are turned into
			// strings to build the RecurrencePattern. The task stores the pattern and cycle as the
			// RecurrencePattern returns them.
			if (recurrencePattern != null && !(recurrencePattern instanceof Undefined)) {
				// Schedule task for execution at certain points in time 
				RecurrencePattern pattern = new RecurrencePattern(recurrencePattern.toString(), recurrenceCycle.toString() );
				task.setRecurrencePattern(pattern.getPattern());
				task.setRecurrenceCycle(pattern.getCycle());
				// endDate is considered only in the recurring branch and is ignored for one-time
				// tasks.
				if(endDate != null && !(endDate instanceof Undefined)){
					endDate = Definitions.toJavaObject(endDate);		    	
					// After toJavaObject, a script Date is expected as java.util.Date. Anything
					// else raises EvaluatorException, which the outer catch reports as "Cannot
					// schedule workflow : 'endDate' parameter is not a Date object !".
					if (endDate instanceof Date) {
						Calendar endWhen = Calendar.getInstance();
						endWhen.setTime((Date) endDate);
						task.setRecurrenceEndDate(endWhen.getTime());
					} else {
						throw new EvaluatorException("'endDate' parameter is not a Date object !");
					}
				}
			} else {
				task.setRecurrencePattern(null);
				// One-time tasks have no pattern and the literal cycle "one-time".
				task.setRecurrenceCycle("one-time");
			}
			Calendar when = null;
			// A missing or Undefined startDate means the current time. A non-Date value fails the
			// same way as endDate.
			if (startDate != null &&  !(startDate instanceof Undefined) ) {
				startDate = Definitions.toJavaObject(startDate);
		    	
				if (startDate instanceof Date) {
					when = Calendar.getInstance();
					when.setTime((Date) startDate);
				} else {
					throw new EvaluatorException("'startDate' parameter is not a Date object !");
				}
			} else {
				when = Calendar.getInstance();
			}
			task.setExecutionDate(when.getTime());
			task.setWorkflow(getWorkflow());
			task.setRunningUserName(username);
			// A password must be available by this point, either from the token or from
			// __password, since it is turned into a String here.
			task.setRunningPassword(new String(password));
			task.setParameters(args);
			// The task returned by insertTask is the one wrapped and given back to the script.
			task = getFactory().insertTask(task);
			
			return Definitions.newScriptableObject(this, task);
		} catch (Exception e) {
			throw new EvaluatorException("Cannot schedule workflow : " + e.getMessage());
		}
	}

	@Override
	public String jsGet_id() {
		return getID();
	}

	/**
	 * Each optional argument that is null or Undefined falls back to a default. The secure and
	 * autologon flags go through Boolean.valueOf on their string form, so only "true"
	 * (case-insensitive) enables them; for example, "yes" gives false. The first argument to
	 * getWorkflowUrl selects the execute command.
	 */
	public JSUrl jsFunction_getExecutionUrl(Object secure, Object inAutologon, Object inHost, Object inPort, Object inUrl)
	{
		boolean useHTTPS = false;
		boolean autologon = false;

		if (secure != null && !(secure instanceof Undefined)) {
			useHTTPS = Boolean.valueOf(secure.toString()).booleanValue();
		}
		else {
			useHTTPS = false;
		}

		String host;
		if (inHost != null && !(inHost instanceof Undefined)) {
			host = inHost.toString();
		}
		else {
			host = null;
		}
		
		String port;
		if (inPort != null && !(inPort instanceof Undefined)) {
			port = inPort.toString();
		}
		else {
			port = null;
		}
		
		// setup the autologon flag
		if (inAutologon != null && !(inAutologon instanceof Undefined)) {
			autologon = Boolean.valueOf(inAutologon.toString()).booleanValue();
		}
		else {
			autologon = false;
		}
		
		String url;
		if (inUrl != null && !(inUrl instanceof Undefined)) {
			url = inUrl.toString();
		}
		else {
			url = null;
		}

		return getWorkflowUrl(true, autologon, host, port, url, useHTTPS);
	}
	
	/**
	 * Same argument handling as getExecutionUrl, plus an optional folder and page, building an
	 * execution URL through the webview variant.
	 */
	public JSUrl jsFunction_getWebviewExecutionUrl(Object inWebviewUrlFolder, Object inPage, Object secure, Object inAutologon, Object inHost, Object inPort, Object inUrl)
	{
		boolean useHTTPS = false;
		boolean autologon = false;

		if (secure != null && !(secure instanceof Undefined)) {
			useHTTPS = Boolean.valueOf(secure.toString()).booleanValue();
		}
		else {
			useHTTPS = false;
		}

		String host;
		if (inHost != null && !(inHost instanceof Undefined)) {
			host = inHost.toString();
		}
		else {
			host = null;
		}
		
		String port;
		if (inPort != null && !(inPort instanceof Undefined)) {
			port = inPort.toString();
		}
		else {
			port = null;
		}
		
		// setup the autologon flag
		if (inAutologon != null && !(inAutologon instanceof Undefined)) {
			autologon = Boolean.valueOf(inAutologon.toString()).booleanValue();
		}
		else {
			autologon = false;
		}
		
		String url;
		if (inUrl != null && !(inUrl instanceof Undefined)) {
			url = inUrl.toString();
		}
		else {
			url = null;
		}
		
		String webviewUrlFolder;
		if (inWebviewUrlFolder != null && !(inWebviewUrlFolder instanceof Undefined)) {
			webviewUrlFolder = inWebviewUrlFolder.toString();
		}
		else {
			webviewUrlFolder = null;
		}
		
		String page;
		if (inPage != null && !(inPage instanceof Undefined)) {
			page = inPage.toString();
		}
		else {
			page = null;
		}

		return getWebviewWorkflowUrl(true, autologon, host, port, url, useHTTPS, webviewUrlFolder, page);
	}
	
	/**
	 * Same as getExecutionUrl, but passes false so the URL carries the schedule command.
	 */
	public JSUrl jsFunction_getScheduleUrl(Object secure, Object inAutologon, Object inHost, Object inPort, Object inUrl)
	{
		boolean useHTTPS = false;
		boolean autologon = false;

		if (secure != null && !(secure instanceof Undefined)) {
			useHTTPS = Boolean.valueOf(secure.toString()).booleanValue();
		}
		else {
			useHTTPS = false;
		}
		
		String host;
		if (inHost != null && !(inHost instanceof Undefined)) {
			host = inHost.toString();
		}
		else {
			host = null;
		}
		
		String port;
		if (inPort != null && !(inPort instanceof Undefined)) {
			port = inPort.toString();
		}
		else {
			port = null;
		}
		
		// setup the autologon flag
		if (inAutologon != null && !(inAutologon instanceof Undefined)) {
			autologon = Boolean.valueOf(inAutologon.toString()).booleanValue();
		}
		else {
			autologon = false;
		}
		
		String url;
		if (inUrl != null && !(inUrl instanceof Undefined)) {
			url = inUrl.toString();
		}
		else {
			url = null;
		}
		return getWorkflowUrl(false, autologon, host, port, url, useHTTPS);
	}
	
	/**
	 * Webview counterpart of getScheduleUrl; folder and page default to null and are resolved in
	 * getWebviewWorkflowUrl.
	 */
	public JSUrl jsFunction_getWebviewScheduleUrl(Object inWebviewUrlFolder, Object inPage, Object secure, Object inAutologon, Object inHost, Object inPort, Object inUrl)
	{
		boolean useHTTPS = false;
		boolean autologon = false;

		if (secure != null && !(secure instanceof Undefined)) {
			useHTTPS = Boolean.valueOf(secure.toString()).booleanValue();
		}
		else {
			useHTTPS = false;
		}
		
		String host;
		if (inHost != null && !(inHost instanceof Undefined)) {
			host = inHost.toString();
		}
		else {
			host = null;
		}
		
		String port;
		if (inPort != null && !(inPort instanceof Undefined)) {
			port = inPort.toString();
		}
		else {
			port = null;
		}
		
		// setup the autologon flag
		if (inAutologon != null && !(inAutologon instanceof Undefined)) {
			autologon = Boolean.valueOf(inAutologon.toString()).booleanValue();
		}
		else {
			autologon = false;
		}
		
		String url;
		if (inUrl != null && !(inUrl instanceof Undefined)) {
			url = inUrl.toString();
		}
		else {
			url = null;
		}
		
		String webviewUrlFolder;
		if (inWebviewUrlFolder != null && !(inWebviewUrlFolder instanceof Undefined)) {
			webviewUrlFolder = inWebviewUrlFolder.toString();
		}
		else {
			webviewUrlFolder = null;
		}
		
		String page;
		if (inPage != null && !(inPage instanceof Undefined)) {
			page = inPage.toString();
		}
		else {
			page = null;
		}
		
		return getWebviewWorkflowUrl(false, autologon, host, port, url, useHTTPS, webviewUrlFolder, page);
	}
	
	/**
	 * Builds the base URL, then always adds a returnUrl. The caller's url is used only when
	 * autologon is on and url is non-empty; otherwise a default page on the resolved host and port
	 * is used. The host and port resolution is repeated here because the inner overload's defaults
	 * stay local to it and do not flow back to these variables.
	 */
	private JSUrl getWorkflowUrl(boolean answer, boolean autologon, String host, String port, String url, boolean secure)
	{
		JSUrl jsUrl = getWorkflowUrl(answer, autologon, host, port, secure);
		
		if (autologon && url != null && !url.equals("")) {
			jsUrl.jsFunction_addParameter("returnUrl", url);
		}
		else {
			
			if (host == null) {
				host = System.getProperty("server.bind.address");
				if (host == null) {
					host = "localhost";
				}
			}
			
			if (port == null) {
				if (secure) { //https
					port = System.getProperty("ch.dunes.https-server.port");
				}
				else {
					port = System.getProperty("ch.dunes.http-server.port");
				}
				
				if (port == null) {
					port = "8080";
				}
			}
			
			String protocol = "http";
			if (secure) {
				protocol = "https";
			}
			
			String returnUrl = protocol + "://" + 
			                   host + ":" + port + "/" +
			                   WEBVIEW_APP_NAME + "/" + DEFAULT_WEBVIEW_URL_FOLDER + "/" + "default.html";
			
			jsUrl.jsFunction_addParameter("returnUrl", returnUrl);
		}
		
		return jsUrl;
	}
	
	private JSUrl getWebviewWorkflowUrl(boolean answer, boolean autologon, String host, String port, String url, boolean secure, String webviewUrlFolder, String page)
	{
		JSUrl jsUrl = getWebviewWorkflowUrl(answer, autologon, host, port, secure, webviewUrlFolder, page);
		
		// Unlike getWorkflowUrl, returnUrl is added whenever url is non-empty, whatever the
		// autologon flag, and no default return page is ever added.
		if (url != null && !url.equals("")) {
			jsUrl.jsFunction_addParameter("returnUrl", url);
		}
		
		return jsUrl;
	}

	private JSUrl getWorkflowUrl(boolean execute, boolean autologon, String host, String port, boolean secure) {		
		if (host == null) {
			host = System.getProperty("server.bind.address");
			if (host == null) {
				host = "localhost";
			}
		}
		
		if (port == null) {
			if (secure) { //https
				port = System.getProperty("ch.dunes.https-server.port");
			}
			else {
				port = System.getProperty("ch.dunes.http-server.port");
			}
			
			if (port == null) {
				port = "8080";
			}
		}
        
        String baseUrl = null;
        
        String protocol = "http";
		if (secure) {
			protocol = "https";
		}
        
        if (execute) {
            baseUrl = protocol + "://" + 
                      host + ":" + port + "/" +
                      WEBVIEW_APP_NAME + "/" + DEFAULT_WEBVIEW_URL_FOLDER + "/" + "webform.html?cmd=" + WORKFLOW_EXECUTE_3_2;
        } else {
			baseUrl = protocol + "://" + 
			          host + ":" + port + "/" +
			          WEBVIEW_APP_NAME + "/" + DEFAULT_WEBVIEW_URL_FOLDER + "/" + "webform.html?cmd=" + WORKFLOW_SCHEDULE_3_2;
		}
		try {
			URL url = new URL(baseUrl);
			JSUrl jsUrl = (JSUrl) Definitions.newScriptableObject(this, url);
			jsUrl.jsFunction_addParameter("workflowId", this.jsGet_id());
			
			// Plain workflow URLs signal autologon with mode=autologin, while webview URLs use
			// autologin=true.
			if (autologon) {
				jsUrl.jsFunction_addParameter("mode", "autologin");
			}
			
			return jsUrl;
		} catch (MalformedURLException e) {
			// Raised when the URL constructor rejects the assembled string; the message includes
			// that string.
			throw new EvaluatorException("Bad URL ('" + baseUrl + "')");
		}
	}
	
	/**
	 * Host, port and protocol are resolved as in getWorkflowUrl. A null folder becomes the default
	 * folder, but an empty folder is kept as is. A null or empty page becomes WEBFORM_PAGE_URL.
	 * For example, schedule with no folder or page gives
	 * ".../vmo/weboperator/system/vso/pages/form.html?cmd=schedule".
	 */
	private JSUrl getWebviewWorkflowUrl(boolean execute, boolean autologon, String host, String port, boolean secure, String webviewUrlFolder, String page) {		
		if (host == null) {
			host = System.getProperty("server.bind.address");
			if (host == null) {
				host = "localhost";
			}
		}
		
		if (port == null) {
			if (secure) { //https
				port = System.getProperty("ch.dunes.https-server.port");
			}
			else {
				port = System.getProperty("ch.dunes.http-server.port");
			}
			
			if (port == null) {
				port = "8080";
			}
		}
        
        String baseUrl = null;
        
        String protocol = "http";
		if (secure) {
			protocol = "https";
		}
		
		if (webviewUrlFolder == null) {
			webviewUrlFolder = DEFAULT_WEBVIEW_URL_FOLDER;
		}
        
		if (page != null && page.length() != 0) {
			baseUrl = protocol + "://" + 
	              		host + ":" + port + "/" +
	              		WEBVIEW_APP_NAME + "/" + webviewUrlFolder + "/" + page;
		} else {
			baseUrl = protocol + "://" + 
	              		host + ":" + port + "/" +
	              		WEBVIEW_APP_NAME + "/" + webviewUrlFolder + "/" + WEBFORM_PAGE_URL;
		}
		
        if (execute) {
			baseUrl = baseUrl + "?cmd=" + WORKFLOW_EXECUTE_3_2;
        } else {
			baseUrl = baseUrl + "?cmd=" + WORKFLOW_SCHEDULE_3_2;
		}
		try {
			URL url = new URL(baseUrl);
			JSUrl jsUrl = (JSUrl) Definitions.newScriptableObject(this, url);
			jsUrl.jsFunction_addParameter("workflowId", this.jsGet_id());
			
			if (autologon) {
				jsUrl.jsFunction_addParameter("autologin", "true");
			}
			
			return jsUrl;
		} catch (MalformedURLException e) {
			throw new EvaluatorException("Bad URL ('" + baseUrl + "')");
		}
	}

	public Object jsGet_executions() throws Exception {
		// Fetches the tokens whose root workflow id is this workflow's id, and treats a null
		// result as an empty list. Exceptions from the factory propagate to the script unwrapped.
		Collection<?> all = ((IVSOFactory) getWorkflow().getFactory()).getWorkflowTokensForRootWorkflowId(getWorkflow().getId());
		if (all == null) {
			all = new Vector();
		}
		
		// Convert tokens retrieved to JSWorkflowToken list
		JSWorkflowToken[] result = new JSWorkflowToken[all.size()];
		int i = 0;
        Iterator<?> iter = all.iterator();
		while (iter.hasNext()) {
			WorkflowToken token = (WorkflowToken) iter.next();
			result[i] = (JSWorkflowToken) Definitions.newScriptableObject(this, token);
			i++;
		}
        return Definitions.newScriptableObject(this, result);
	}
    
    /** 
    * Returns the workflow log events.
    */
    public Object jsGet_logEvents() {
        // Log events can be fetched only through a VSOFactoryClient, querying by this workflow's
        // id as originator. A failed fetch or any other factory type logs a warning and yields an
        // empty array, and a null result or null event list also leaves it empty. The script
        // receives a wrapped Object array from toArray.
        List<LogEvent> logs = new Vector<LogEvent>();
        if (getFactory() instanceof VSOFactoryClient) {
            try {
                ILogFactory logFactory = ((VSOFactoryClient) getFactory()).getLogFactory();
                
                LogQuery query = new LogQuery();
                query.setOriginatorId(getWorkflow().getId());
                
                LogQueryResult result = logFactory.fetchLogEvents(query);
                if (result != null && result.getLogEvents() != null) { 
                    logs = result.getLogEvents();
                }
            } catch (Exception ex) {
                log.warn("Unable to get log events for workflow '" + getWorkflow().getName() + "' (Reason : " + ex.getMessage() + ")", ex);
                logs = new Vector<LogEvent>();
            }
        }
        else {
            log.warn("Unable to get log events for workflow '" + getWorkflow().getName() + "', wrong factory"); 
            logs = new Vector<LogEvent>();
        }
        
        return Definitions.newScriptableObject(this, logs.toArray());
    }

}
