/*
 * Runs the script of one workflow item inside a Rhino context that was already entered, and moves
 * values between token attributes and script variables. execute nests a per-item
 * MainScriptingObject under the handler's main scripting object and installs either a debugger or
 * a plain runner for the token. It binds outputs to null and inputs to converted values, runs the
 * script, then reads each output back, converts it to a string and stores it on its attribute.
 * Condition items have their result coerced to a boolean, while switch and other items return the
 * raw script value. Converted objects are shared through the WorkflowHandler's attribute cache.
 */
package ch.dunes.workflow.engine.mbean;

import ch.dunes.model.IArgument;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.workflow.IdStack;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItemCondition;
import ch.dunes.model.workflow.WorkflowItemRunnable;
import ch.dunes.model.workflow.WorkflowItemSwitch;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.scripting.common.ScriptInterruptedException;
import ch.dunes.scripting.server.script.DebugVariable;
import ch.dunes.scripting.server.script.MainScriptingObject;
import ch.dunes.scripting.server.script.ScriptingDebugControl;
import ch.dunes.scripting.server.script.ScriptingRunner;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.TimeHelper;
import ch.dunes.workflow.engine.mbean.helper.ExecutionWorkflowTokenAttribute;
import ch.dunes.workflow.engine.mbean.helper.WorkflowHandler;
import ch.dunes.workflow.engine.mbean.runner.ActivityContext;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowScriptRunner {
	private static final transient DateFormat _dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
	
	protected Logger log = LoggerFactory.getLogger(getClass());
	
	/**
	 * Builds the label put in front of script log lines. For example, with root R, a different
	 * parent P, a different current workflow C and a task whose action is a, the label is
	 * "R.../P/C/{a}" followed by the start date in parentheses. With no parent it is just "C". If
	 * loading a workflow throws, "Unknown workflow" is appended, but the date still follows.
	 */
	private String generateLogPrefix(WorkflowToken token, WorkflowItemRunnable item) {
	    StringBuilder sb = new StringBuilder();
	    
	    try {
	        Workflow rootWf = token.getRootWorkflow();
	        Workflow parentWf = token.getParentWorkflow();
	        Workflow currentWf = token.getCurrentWorkflow();
	    
	        if (parentWf==null) {
	            sb.append(currentWf.getName());
	        } else {
	            
	            if (!parentWf.getId().equals(rootWf.getId())) {
	                sb.append(rootWf.getName()).append(".../").append(parentWf.getName());
	            } else {
	                sb.append(parentWf.getName());
	            }
	            
	            if (!parentWf.getId().equals(currentWf.getId())) {
	                sb.append("/").append(currentWf.getName());
                } else {
                    sb.append(currentWf.getName());
                }
	        }
	        
	        // Only task items add an action segment, and only when their script module name is
	        // non-empty.
	        if (item instanceof WorkflowItemTask) {
	            String actionName = ((WorkflowItemTask)item).getScriptModuleName();
	            if (StringUtils.isNotEmpty(actionName)) {
	                sb.append("/").append( "{").append(actionName).append("}");	                
	            }
	        }
		
	    } catch (RemoteException e) {
	        log.warn("Unable to load token's current workflow", e);
	        sb.append("Unknown workflow");
        } catch (DunesServerException e) {
            log.warn("Unable to load token's current workflow", e);
            sb.append("Unknown workflow");
        }

	    if (token.getStartDate()!=null) {
    	    sb.append(" (").append(TimeHelper.formatLogDate(token.getStartDate().getTime() ) )
    	    .append(')');
	    }
	    return sb.toString();
	}

    /**
     * Execute a single script of an item
     * 
     * @param context
     * @param token
     * @param item
     * @param inputs
     * @param outputs
     * @return
     * @throws ScriptExecutionException
     */
    public Object execute(ActivityContext context, WorkflowToken token, WorkflowItemRunnable item, 
            Collection<ExecutionWorkflowTokenAttribute> inputs, Collection<ExecutionWorkflowTokenAttribute> outputs) throws ScriptExecutionException {

        // Kept as TRUE when a condition script returns something other than null, a Boolean or a
        // String. For example, a condition returning the number 0 still yields TRUE.
        Object result = Boolean.TRUE;
        
        // The scripting context must have been created by the workflow handler
        if (Context.getCurrentContext()==null) {
            // Precondition: the WorkflowHandler must already have entered a Rhino context on this
            // thread, because the debugger is installed on it below.
            throw new ScriptExecutionException("Current context no created by WorkflowHandler!");
        }        
        
        // This description tags the debug logs, is passed to the script executor, and is used when
        // reporting an uncaught exception.
        String desc = "Workflow:" + item.getWorkflow().getName() + " / "
                + item.getDisplayName()+
                " ("+item.getName()+")";
        log.debug("Executing script : DESC : " + desc);

        String tokenId = token.getId();
        
        // find main object of this scripting object, it might be parent scripting object
        MainScriptingObject rootScriptingObject = context.getHandler().getMainScriptingObject();
        // The ancestor id is copied onto the shared root object only when non-empty; otherwise any
        // value it already holds is left in place.
        if (org.apache.commons.lang.StringUtils.isNotEmpty(token.getAncestorTokenId()))
            {
            rootScriptingObject.setAncestorTokenId(token.getAncestorTokenId());
            }
        

        // A fresh local scripting object is made for every call with the root object as its
        // parent, and it holds this item's bindings and metadata.
        MainScriptingObject localRootJS = new MainScriptingObject(rootScriptingObject.getFactory(), context.getScriptLogginService(), token.getId(), 2,rootScriptingObject); 
        // checking if in debug mode
        boolean inDebugMode = false;

        // Any failure while asking for debug mode falls back to the plain runner.
        try {
            inDebugMode = context.getFactory().isInDebugMode();
        } catch (Exception ex) {
            inDebugMode = false;
        }
        if (inDebugMode) {
            Context.getCurrentContext().setDebugger(new ScriptingDebugControl(), tokenId);
        } else {
            Context.getCurrentContext().setDebugger(new ScriptingRunner(), tokenId);
        }

        localRootJS.setDunesObjectType("Workflow");
        localRootJS.setDunesObjectId(item.getWorkflow().getId());
        localRootJS.setElementName(item.getName());
        localRootJS.setWorkflowTokenId(tokenId);
        localRootJS.setLogPrefix(generateLogPrefix(token, item));
        
        if (inDebugMode) {
            // Debug variable descriptors are only built when a debugger was installed above.
            localRootJS.setDebugVariables(retrieveBindings(item, inputs, outputs));
        }

        // predefined objects
        rootScriptingObject.setExternalProperty("workflow", token);

        // The evaluating flag and sub-scope set here are both cleared in the finally block below,
        // so they are reset after every run, whether it succeeds or throws.
        rootScriptingObject.setEvaluatingScript(true);
        rootScriptingObject.setSubScope(localRootJS);
        localRootJS.setVSOFactoryClient(context.getFactory());
        rootScriptingObject.setVSOFactoryClient(context.getFactory());
        // An encoding failure is only logged at debug level and leaves the origin URI unset;
        // execution continues.
        try {
            localRootJS.setOriginUri(URIGenerator.toUri(token));
        } catch (UnsupportedEncodingException e) {
            log.debug("Execute exception (URIGenerator)", e);
        }
        // The log identifier is the first id of the token's workflow execution stack.
        IdStack wfStack = new IdStack(token.getWfExecutionStack());
        localRootJS.setLogIdentifier(wfStack.getFirstStackId());

        try {
            
            // first populate scripting bindings
            createOutputVariables(localRootJS, outputs);
            // Outputs are bound to null before inputs are bound and before the script runs, so an
            // output the script never assigns is read back as null.
            populateInputBinding(localRootJS, inputs, context.getHandler());

            String script = item.getScriptContent();
            // Condition coercion: null gives false, a Boolean is used as is, and a String is true
            // only for "true" or "yes" in any letter case. For example, "Yes" gives true and "no"
            // gives false.
            if (item instanceof WorkflowItemCondition) {
                Object ret = localRootJS.executeConditionFunction(script, desc);                
                if (ret==null) {                    
                    result=false;
                } else if (ret instanceof Boolean) {
                    result = ((Boolean)ret).booleanValue();
                } else if (ret instanceof String) {
                    String str = (String)ret;
                    result = str.equalsIgnoreCase("true") ? true : str.equalsIgnoreCase("yes");
                }
            } else if (item instanceof WorkflowItemSwitch) {
                // Switch items return the raw value of the condition function with no coercion.
                result = localRootJS.executeConditionFunction(script,desc);
            } else { 
                result = localRootJS.executeScript(script, desc);
            }

            // Output values are written back to the attributes only after the script returned
            // normally.
            populateOutputBinding(localRootJS,outputs, context.getHandler());
        } catch (ScriptInterruptedException ex) {
            // Interruption is rethrown unchanged so that it is not wrapped into a
            // ScriptExecutionException like other failures.
            throw ex;

        } catch (Exception ex) {
            // Uncaught exceptions are reported to the script log only when the item does not catch
            // them itself. In either case the caller receives a ScriptExecutionException carrying
            // only the message.
            if (!item.isExceptionCatched()) {
                localRootJS.reportUncatchedException(desc, ex);
            }
            log.debug("Execute exception", ex);
            throw new ScriptExecutionException(ex.getMessage());
        } finally {
            rootScriptingObject.setSubScope(null);
            rootScriptingObject.setEvaluatingScript(false);
        }

        log.debug("Done executing script ");
        return result;
    }


    /**
     * 
     * @param context
     * @param inputs
     * @param wfHandler
     * @throws ConvertorException
     */
    private void populateInputBinding(MainScriptingObject context, Collection<ExecutionWorkflowTokenAttribute> inputs, WorkflowHandler wfHandler) throws ConvertorException {
        // Each input with a null string value is bound as null without conversion. LOCAL-scope
        // attributes become external properties, and other scopes become typed execution context
        // properties.
        for (WorkflowTokenAttribute workflowTokenAttribute : inputs) {
            String sValue = workflowTokenAttribute.getValue();
            Object value = null;
            if (sValue != null) {
                value = createValue(wfHandler, workflowTokenAttribute, sValue);
            }
            if (workflowTokenAttribute.getScope().equals(IArgument.Scope.LOCAL)) {
                context.setExternalProperty(workflowTokenAttribute.getName(), value);
            } else {
                context.setExecutionContextProperty(workflowTokenAttribute.getName(), workflowTokenAttribute.getType() , value);
            }
        }
    }


    /**
     * @param wfHandler
     * @param workflowTokenAttribute
     * @param sValue
     * @throws ConvertorException
     */
    private Object createValue(WorkflowHandler wfHandler, WorkflowTokenAttribute workflowTokenAttribute, String sValue) throws ConvertorException {
        // Looks in the handler's cache first and converts the string only on a miss, then caches
        // the result. A cached null cannot be told apart from a miss, so it is converted again
        // each time.
        Object value = null;
        if ( wfHandler!=null) {
            value = wfHandler.getAttributeFromCache(workflowTokenAttribute);
        }
        if (value==null) {
            
            log.debug("Fetching "+workflowTokenAttribute.getName());
            value = AttributesConverterHelper.convertAttributeValueToObject(sValue,
                    workflowTokenAttribute.getType(), wfHandler.getVSOFactory());
            if ( wfHandler!=null ) {
                wfHandler.setAttributeToCache(workflowTokenAttribute, value);
            }
        }
        return value;
    }


    /**
     * 
     * @param context
     * @param outputs
     * @param wfHandler
     * @throws ConvertorException
     */
    private void populateOutputBinding(MainScriptingObject context, Collection<ExecutionWorkflowTokenAttribute> outputs, WorkflowHandler wfHandler) throws ConvertorException {
        // Each output's raw script object is cached before being converted to its stored string
        // form. Later items reading the same attribute therefore get the object itself instead of
        // a re-conversion.
        ConvertorContext convertorCtx = new ConvertorContext(ConvertorContext.Mode.Server);
        
        for (WorkflowTokenAttribute workflowTokenAttribute : outputs) {
            Object other = ScriptableObject.getProperty(context, workflowTokenAttribute.getName() );
            if ( wfHandler!=null)
                wfHandler.setAttributeToCache(workflowTokenAttribute, other);
            String converted = AttributesConverterHelper.convertObjectToAttributeValue(other, workflowTokenAttribute.getType(), convertorCtx);
            workflowTokenAttribute.setValue(converted);
        }
    }


    /**
     * Create null bindings for each output parameter
     * 
     * 
     * @param localContext
     * @param outputs
     * @throws ConvertorException
     */
    private void createOutputVariables(MainScriptingObject localContext, Collection<ExecutionWorkflowTokenAttribute> outputs)
            throws ConvertorException {
        // for each output binding
        for (WorkflowTokenAttribute workflowTokenAttribute : outputs) {
            localContext.setProperty(workflowTokenAttribute.getName(), null);
        }
    }

    /**
     * 
     * @param item
     * @param inputs
     * @param outputs
     * @return List<DebugVariable>
     */
    private List<DebugVariable> retrieveBindings(WorkflowItemRunnable item, Collection<ExecutionWorkflowTokenAttribute> inputs, Collection<ExecutionWorkflowTokenAttribute> outputs) {
        // Order is inputs, outputs, the exception binding if named, then "workflow". For example,
        // input a, output b and exception binding e give a(1), b(2), e(3), workflow(5).
        List<DebugVariable> bindings = new Vector<DebugVariable>();

        // variable kinds: 1 = input, 2 = output, 3 = exception, 5 = workflow
        if (inputs != null) {
            for (WorkflowTokenAttribute input : inputs) {
                bindings.add(new DebugVariable(input.getName(), 1));
            }
        }
        if (outputs != null) {
            for (WorkflowTokenAttribute output : outputs) {
                bindings.add(new DebugVariable(output.getName(), 2));
            }
        }
        if (item.getExceptionBindingName() != null) {
            bindings.add(new DebugVariable(item.getExceptionBindingName(), 3));
        }
        bindings.add(new DebugVariable("workflow", 5));
        return bindings;
    }
	
}
