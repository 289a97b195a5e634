package ch.dunes.scripting.jsmodel;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.Attribute;
import ch.dunes.model.ILogFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.LogQuery;
import ch.dunes.model.client.LogQueryResult;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.workflow.IWorkflowFactory;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowImageGenerator;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.model.workflow.WorkflowTokenAttributeStack;
import ch.dunes.util.InternalUserToken;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.IUserToken;

import ch.dunes.util.security.FileHandlerAccessRights;
import ch.dunes.util.security.FileHandlerAccessRightsFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;

/**
 * JavaScript binding for workflow token
 *
 */
public class JSWorkflowToken extends JSObject {

    private static final long serialVersionUID = 1L;
    public static final String JS_NAME      = "WorkflowToken";
    /**
     * Upper bound on the one-second polls made by changeCredential, so the wait is bounded at
     * 100,000 seconds, roughly 27.8 hours.
     */
    private static final int MAX_REFRESH_RETRIES = 1000 * 100; //100.000 x 1sec = 100.000sec = about 27 hours

    /**
     * Build a new JS workflow token instance.
     * A null modelObject is accepted and returns null.
     * @param scope the scope
     * @param modelObject the model object
     * @return an instance
     */
    public static JSObject createInstance(Scriptable scope, Object modelObject) throws JavaScriptException {

        if (modelObject == null) {
            return null;
        }

        // Needs a Rhino Context already entered on this thread; newObject builds the instance
        // through the prototype registered under JS_NAME.
        Context ctx = Context.getCurrentContext();
        JSObject myObject = null;

        try {
            Object args[] = { modelObject };
            myObject = (JSObject) ctx.newObject(scope, JS_NAME, args);
            // The model object is set explicitly after construction so the wrapper always points
            // at this token whatever the JS constructor does with args.
            myObject.setModelObject(modelObject);

        } catch (Exception e) {
            // Any failure, including a ClassCastException if JS_NAME maps to another class, is
            // reported to the script as an EvaluatorException.
            throw new EvaluatorException("Cannot create " + JS_NAME + " object : " + e);
        }
        return myObject;
    }

    private WorkflowToken getWorkflowToken() {
        return (WorkflowToken) m_dbObject;
    }

    public String jsGet_name() {
        return getWorkflowToken().getTitle();
    }

    @Override
    public String jsGet_id() {
        return getID();
    }

    public String jsGet_runningUserName() {
        return getWorkflowToken().getRunningUserName();
    }

    public Object jsGet_rootWorkflow() {
        // A null workflow from the token fails on loadContent and is reported as an
        // EvaluatorException rather than a raw exception.
        Workflow wf = null;
        try {
            wf = getWorkflowToken().getRootWorkflow();
            wf.loadContent();
        } catch (Exception e) {
            throw new EvaluatorException("Cannot get root workflow : " + e.getMessage());
        }
        return Definitions.newScriptableObject(this, wf);
    }

    public Object jsGet_currentWorkflow() {
        Workflow wf = null;
        try {
            wf = getWorkflowToken().getCurrentWorkflow();
            wf.loadContent();
        } catch (Exception e) {
            throw new EvaluatorException("Cannot get current workflow : " + e.getMessage());
        }
        return Definitions.newScriptableObject(this, wf);
    }

    public String jsGet_state() {
        // The token is reloaded first so the state reflects the latest stored value, not the one
        // cached when this wrapper was built; throws if the token was deleted.
        reloadWorkflowToken();
        return getWorkflowToken().getGlobalState();
    }

    public String jsGet_exception() {
        return getWorkflowToken().getException();
    }

    @Override
    public String getClassName() {
        return JS_NAME;
    }

    /*
    * Save the schema of this workflow token as an image to a specified file
    * @param file to dump in
    */
    public void jsFunction_saveSchemaImageToFile(String file) {
        FileOutputStream out = null;

        File target = new File(file);
        // The write permission is checked before the file is opened, so a denied path is never
        // created or truncated.
        if (!FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().hasRights(target, FileHandlerAccessRights.Rights.write)) {
            throw new EvaluatorException("Permission denied on file '" + target.getAbsolutePath() + "' , write not allowed");
        }

        try {
            out = new FileOutputStream(target);
            // Write and generation errors are swallowed, so a script cannot tell whether the image
            // was written; the stream is closed in the finally block.
            WorkflowImageGenerator.generateImage(getWorkflowToken(), out);
        } catch (FileNotFoundException e) {
            IgnoredException.ignore(e);
        } catch (Exception e) {
            IgnoredException.ignore(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    IgnoredException.ignore(e);
                }
            }
        }
    }

    /*
    * Cancel a workflow token.
    */
    public void jsFunction_cancel() throws JavaScriptException {

        try {
            IVSOFactory factory = getFactory();

            // Defaults to the internal user; a client factory supplies the caller's own token
            // instead, so the cancel runs with that user's rights.
            Object token = new InternalUserToken();
            if(factory instanceof IVSOFactoryClient) {
                token = ((IVSOFactoryClient)factory).getToken();
            }

            factory.cancelWorkflow(getWorkflowToken(), (IUserToken)token);
        } catch (Exception e) {
            // The cause is dropped; the script only sees a generic message.
            throw new EvaluatorException("Cannot cancel workflow");
        }
    }

    /*
     * No longer supported: always throws.
     */
    public JSUrl jsFunction_getAnswerUrl(Object secure, Object inAutologon, Object inHost, Object inPort, Object inUrl) {
        throw new RuntimeException("WebView are removed since 6.0. getAnswerUrl() is no longer valid");
    }

    /*
     * No longer supported: always throws.
     */
    public JSUrl jsFunction_getInteractionUrl(Object secure, Object inHost, Object inPort) {
        throw new RuntimeException("WebView are removed since 6.0. getInteractionUrl() is no longer valid");
    }
    /*
     * No longer supported: always throws.
     */
    public JSUrl jsFunction_getWebviewAnswerUrl(Object inWebviewUrlFolder, Object inPage, Object secure, Object inAutologon, Object inHost, Object inPort, Object inUrl) {
        throw new RuntimeException("WebView are removed since 6.0. getWebviewAnswerUrl() is no longer valid");
    }

    /*
    * Get input parameters of the token
    * @return a Properties object
    */
    @SuppressWarnings("unchecked")
    public JSProperties jsFunction_getInputParameters() {
        Hashtable props = extractParameters(getWorkflowToken(), true, false);

        if (props != null) {
            return JSProperties.createInstance(this, props);
        } else {
            return null;
        }
    }

    /*
    * Get output parameters of the token
    * @return a Properties object
    */
    @SuppressWarnings("unchecked")
    public JSProperties jsFunction_getOutputParameters() {
        String currState = jsGet_state();
        // Output parameters are only returned once the token reached "completed" or "failed"; any
        // other state, such as running, yields null.
        if (!currState.equals("completed") && !currState.equals("failed")) {
            return null;
        }

        Hashtable props = extractParameters(getWorkflowToken(), false, false);

        if (props != null) {
            return JSProperties.createInstance(this, props);
        } else {
            return null;
        }
    }

    /*
    * Get workflow token attributes
    * @return a Properties object
    */
    @SuppressWarnings("unchecked")
    public JSProperties jsFunction_getAttributes() {
        // WARNING: accessing the WorkflowToken state reloads the token, which is required to update the current attribute stack!
        jsGet_state();

        Hashtable props = extractParameters(getWorkflowToken(), false, true);

        if (props != null) {
            return JSProperties.createInstance(this, props);
        } else {
            return null;
        }
    }

    /**
     * Returns the current stack's values whose names appear in the selected list: input parameters
     * when input is true, otherwise attributes or output parameters depending on attribute.
     * Returns null on any failure, including the conversion errors rethrown inside the loop, since
     * the outer catch also catches them.
     */
    protected Hashtable<String, Object> extractParameters(WorkflowToken token,
                                          boolean input,
                                          boolean attribute) {
        Hashtable<String, Object> result = new Hashtable<String, Object>();
        try {
            Collection<WorkflowTokenAttribute> atts = token.getCurrentAttributeStack();
            if (atts != null) {
                Workflow currentWorkflow = token.getCurrentWorkflow();
                currentWorkflow.loadContent();

                Vector<String> workflowParameterNames = new Vector<String>();
                Collection<? extends IParameter> neededParameters = null;
                if (input) {
                    neededParameters = currentWorkflow.getParameters();
                } else {
                    if (!attribute)
                        neededParameters = currentWorkflow.getOutParameters();
                    else
                        neededParameters = currentWorkflow.getAttributes();
                }

                for (IParameter parameter : neededParameters) {
                    workflowParameterNames.add(parameter.getName());
                }

                for (Iterator<WorkflowTokenAttribute> it = atts.iterator(); it.hasNext();) {
                    WorkflowTokenAttribute att = it.next();
                    try {
                        // Only names declared on the current workflow are kept; stack entries with
                        // other names are skipped.
                        if (workflowParameterNames.contains(att.getName())) {
                            Object obj = TypeConverter.getSharedConverter().toObject(
                                    att.getType(), att.getValue(), getWorkflowToken().getFactory());
                            // Values converting to null are left out, because a Hashtable cannot
                            // hold null values.
                            if (obj != null) {
                                result.put(att.getName(), obj);
                            }
                        }
                    } catch (UnsupportedTypeException ex) {
                        throw new EvaluatorException("Unsupported type : '" + att.getType() + "' (" + ex.getMessage() + ")");
                    } catch (ConvertorException ex) {
                        throw new EvaluatorException("Conversion error (" + ex.getMessage() + ")");
                    }
                }
            }

            return result;

        } catch (Exception ex) {
            log.warn("extractParameters() --> " + ex.getMessage(), ex);
            return null;
        }
    }

    /*
    * Change credential of the running user (only for admin)
    * @example
    *     var workflowToken = EXT.getFactory().getWorkflowTokenForId("1234");
    *     var credential = new Credential("someUser", "somePassword")
    *     workflowToken.changeCredential(credential);
    * @param credential is mandatory and must be admin to change credential in another user permissions
    */
    public void jsFunction_changeCredential(Object credential) {
        UserToken userToken = null;

        if (credential instanceof JSCredential) {
            userToken = ((JSCredential)credential).getUserToken();

            // The credential is unwrapped before the admin check, but nothing is changed unless
            // the check passes.
            if (!AccessRightsHelper.canAdmin(getWorkflowToken())) {
                throw new EvaluatorException("Only an administrator can change a credential.");
            }

            /*
            The visibility of the workflow token running credentials can take some time to be updated.

            Wait up to MAX_REFRESH_RETRIES x 1 second (about 27 hours)
            and throw an exception if the value is not updated after this time.
             */
            String previousUserName = getWorkflowToken().getRunningUserName();
            boolean expectChange = true;
            // When the new user name equals the current one, no visible change is expected and the
            // polling loop is skipped.
            if(previousUserName != null && previousUserName.equals(userToken.getUserName())) {
                expectChange = false;
            }
            
            // Change credentials
            try {
                ((IWorkflowFactory)getWorkflowToken().getFactory()).changeWorkflowTokenCredential(getWorkflowToken().getId(), userToken);
            } catch (Exception e) {
                throw new EvaluatorException(e.getMessage());
            }
            
            // Post condition: workflowtoken.runningUserName == newCredentials userName
            try {
                int retries = 0;
                // Polls once a second until the reloaded running user name differs from the
                // previous one; a null name after reload would throw and surface as an
                // EvaluatorException.
                while (retries < MAX_REFRESH_RETRIES && expectChange) {
                    // Check visibility of workflow token running credential change
                    reloadWorkflowToken();
                    String currentUsername = getWorkflowToken().getRunningUserName();
                    if(currentUsername.equals(previousUserName)) {
                        retries++;
                        Thread.sleep(1000); // wait 1 second before retry
                        continue;
                    }
                    
                    break;
                }
                
                if(expectChange) {
                    // Reaching the retry bound means the change never became visible; this
                    // RuntimeException is rewrapped by the catch below.
                    if(retries == MAX_REFRESH_RETRIES) {
                        throw new RuntimeException("Waiting for the update of the token running credentials timed out.");
                    }
                }

            } catch (Exception e) {
                throw new EvaluatorException(e.getMessage());
            }
        } else {
            throw new EvaluatorException("Parameter is not a Credential");
        }
    }

    /** Get the token business state
     * @return a string representing the business state
     */
    public String jsGet_businessState() {
        return getWorkflowToken().getBusinessState();
    }

    /** Get the workflow input parameter id
     * @return a string representing the input id
     */
    public String jsGet_workflowInputId() {
        return getWorkflowToken().getWorkflowInputId();
    }

    /** Get the token start date
     * @return a string representing the start date
     */
    public String jsGet_startDate() {
        // A new formatter per call, since SimpleDateFormat is not thread-safe; a missing date
        // gives "" instead of null.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = getWorkflowToken().getStartDate();
        if (date != null) {
            return dateFormatter.format(date);
        } else {
            return "";
        }
    }

    /** Get the token end date
     * @return a string representing the end date
     */
    public String jsGet_endDate() {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = getWorkflowToken().getEndDate();
        if (date != null) {
            return dateFormatter.format(date);
        } else {
            return "";
        }
    }

    /** Get the token start date as a javascript Date
     * @return a javascript date
     */
    public Object jsGet_startDateAsDate() {
        return getWorkflowToken().getStartDate();
    }

    /** Get the token end date as a javascript Date
     * @return a javascript date
     */
    public Object jsGet_endDateAsDate() {
        return getWorkflowToken().getEndDate();
    }

    /**
     * Replaces the wrapped model object with a fresh copy; both a null result and a lookup
     * exception are reported as deletion.
     */
    private void reloadWorkflowToken() {
        // Reload the token from its factory; fails if the token has been removed
        WorkflowToken reloadedWorkflowToken = null;
        try {
            reloadedWorkflowToken = ((IWorkflowFactory)getWorkflowToken().getFactory()).getWorkflowTokenForId(getWorkflowToken().getId());
        } catch (Exception ex) {
            IgnoredException.ignore(ex);
        }
        if (reloadedWorkflowToken != null) {
            m_dbObject = reloadedWorkflowToken;
        } else {
            throw new EvaluatorException("WorkflowToken has been deleted");
        }
    }

    /**
     * Get log events the token
     *
     * @return an array of LogEvent
     */
    public Object jsGet_logEvents() {
        List<LogEvent> logs = new Vector<LogEvent>();
        // Log events can only be fetched through a client factory; otherwise, or on any error, an
        // empty array is returned.
        if (getFactory() instanceof VSOFactoryClient) {
            try {
                ILogFactory logFactory = ((VSOFactoryClient) getFactory()).getLogFactory();
                LogQuery query = new LogQuery();
                query.setTargetUri(URIGenerator.toUri(getWorkflowToken()));
                LogQueryResult result = logFactory.fetchLogEvents(query);
                if (result != null && result.getLogEvents() != null) {
                    logs = result.getLogEvents();
                }
            } catch (Exception ex) {
                log.warn("Unable to get log events for workflow token '" + getWorkflowToken().getId() + "' (Reason : " + ex.getMessage() + ")", ex);
                logs = new Vector<LogEvent>();
            }
        } else {
            log.warn("Unable to get log events for workflow token '" + getWorkflowToken().getId() + "', wrong factory");
            logs = new Vector<LogEvent>();
        }
        return Definitions.newScriptableObject(this, logs.toArray());
    }

    /**
     * Test method to know if a workflowtoken is still valid
     *
     * @return true if the token is still valid, false either
     */
    public boolean jsGet_isStillValid() {
        // Validity means the token can still be reloaded from its factory; the reload also
        // refreshes the wrapped object as a side effect.
        try {
            reloadWorkflowToken();
            return true;
        } catch (EvaluatorException ex) {
            return false;
        }
    }
    
    public Object jsGet_attributesStack() {
        // Builds one list of Attribute per stack, in the order the token returns its stacks; no
        // stacks gives an empty array.
        List<List<Attribute>> result = new Vector<List<Attribute>>();
        
        // Invalidate previous attributes
        getWorkflowToken().invalidate();
        
        // Get new stacks
        List<WorkflowTokenAttributeStack> allStacks = getWorkflowToken().getAttributeStacks();
        if (allStacks != null && allStacks.size() > 0) {
            for(WorkflowTokenAttributeStack stack: allStacks) {
                Collection<WorkflowTokenAttribute> tokenAtts = stack.getWorkflowAttributes();
                List<Attribute> atts = new Vector<Attribute>();
                for(WorkflowTokenAttribute tokenAtt: tokenAtts) {
                    atts.add(new Attribute(tokenAtt.getName(), tokenAtt.getType(), tokenAtt.getValue()));
                }
        
                result.add(atts);
            }
        }

        return Definitions.newScriptableObject(this, result.toArray());
    }

    public static final String WORKFLOW_TOKEN_ANSWER_3_0 = "answer.cmd";
    public static final String WORKFLOW_TOKEN_EXECUTION_3_0 = "display.cmd";
    public static final String WORKFLOW_TOKEN_ANSWER_3_2 = "answer";
    public static final String WORKFLOW_TOKEN_EXECUTION_3_2 = "display";

}
