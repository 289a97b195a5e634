package ch.dunes.scripting.handler.mbean;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.scripting.common.ScriptProperty;
import ch.dunes.scripting.server.script.MainScriptingObject;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.workflow.engine.mbean.AttributesConverterHelper;

import java.util.Vector;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a Script unit to launch
 * 
 */
public class ScriptUnit {

    /**
     * Only declared here; this class never reads or changes a State value.
     */
    public enum State {
        idle /* not launched */, running /* launched */, finished /* finished */
    };

    private Logger log = LoggerFactory.getLogger(getClass());

    private String script;
    private ScriptProperty[] args;
    private String[] desiredReturn;
    private ScriptProperty [] out;
    private String identifier;
    
    private Exception error;

    // Set when executing as a function
    private String functionName = null;
    /**
     * actionFullName is used only to tag log output and to name the action in the undefined-result
     * warning.
     */
    private String actionFullName = null;

    /**
     * The unit constructor
     * 
     * @param script
     *            the script definition
     * @param args
     *            the script arguments
     * @param desiredReturn
     *            the desired out properties names
     */
    public ScriptUnit(IUserToken user, String script, ScriptProperty[] args, String[] desiredReturn) {
        
        this.script = script;
        this.desiredReturn = desiredReturn;
        this.args = args;
        // A null args array becomes an empty one, so buildParamsList and populateInputs can loop
        // without a null check.
        if (args == null)
            this.args = new ScriptProperty[0];
    }

    /**
     * The unit constructor with function name and action name
     * 
     * @param script
     *            the script definition
     * @param args
     *            the script arguments
     * @param desiredReturn
     *            the desired out properties names
     * @param functionName
     *            the function name
     * @param actionFullName
     *            the action full name
     */
    public ScriptUnit(IUserToken user, String script, ScriptProperty[] args, String[] desiredReturn, String functionName, String actionFullName) {
        this(user, script, args, desiredReturn);
        
        this.functionName = functionName;
        if (functionName != null) {
            // The wrapping needs args and script to be set already, which is why it runs after the
            // delegating constructor call.
            this.script = buildFunctionScript();
        }
        this.actionFullName = actionFullName;
    }

    /**
     * Launch the script for this unit
     * 
     * @param main
     *            the main scripting object
     * @param factory
     *            the VSO Factory
     */
    public void executeScript(MainScriptingObject main, IObjectFactory factory) {
        String[] toClean = null;
        // Any exception is stored in error rather than thrown; callers must check hasError after
        // running.
        try {
        	if(main == null) throw new NullPointerException("Main scripting object cannot be null");
            if(actionFullName != null) {
                // Tag log output with the action name
                main.pushAdditionalLogInfo(actionFullName);
            }
            // Names are recorded only once populateInputs returns, so if conversion fails partway,
            // inputs already set are not deleted.
            toClean = populateInputs(main, factory);
            main.executeScript(script, identifier);
            // Outputs are read only after a successful run; on error out stays null.
            out = populateOutputs(main, desiredReturn);
        } catch (Exception ex) {
            error = ex;
        } finally {
            // We clean the added input params
            if (toClean != null) {
                for (String string : toClean) {
                    main.delete(string);
                }
            }

            // Remove the function if executing as function
            if (isFunction()) {
                log.debug("--Deleting '" + functionName + "' from context");
                main.delete(functionName);
            }
        }
    }

    /**
     * Desired names missing from the scope are skipped, so the result may be shorter than
     * desiredReturn, and it is empty when desiredReturn is null.
     */
    private ScriptProperty[] populateOutputs(MainScriptingObject main, String[] desiredReturn) throws ConvertorException,
            UnsupportedTypeException {
        Vector<ScriptProperty> results = new Vector<ScriptProperty>();
        if (desiredReturn != null) {
            for (String desired : desiredReturn) {
                if (ScriptableObject.hasProperty(main, desired)) {
                    Object other =  ScriptableObject.getProperty(main, desired);
                    // An undefined value still yields an output property; it is logged and
                    // converted, and the message says it becomes null.
                    if(other instanceof Undefined) {
                        // Presumably we are executing an action but there
                        // is no return statement
                        log.warn(String.format("Execution of action %s returned a javascript 'undefined' value. Perhaps a return statement is missing in this action? Will be converted to null.", 
                                actionFullName));
                    }
                    Object converted = AttributesConverterHelper.convertFromScripting(other, new ConvertorContext());

                    ScriptProperty sp = ScriptProperty.createScriptProperty(desired, converted);
                    results.add(sp);
                }
            }
        }
        ScriptProperty[] ret = new ScriptProperty[results.size()];
        return results.toArray(ret);
    }

    /**
     * Returns the names that were set, so the caller can delete them after the run. Arguments with
     * a null name are skipped.
     */
    private String[] populateInputs(MainScriptingObject main, IObjectFactory factory) throws ConvertorException,
            UnsupportedTypeException {
        if (args == null)
            return new String[0];

        Vector<String> changed = new Vector<String>();
        for (ScriptProperty sp : args) {
            if (sp.getName() != null) {
                String sValue = sp.getValue();
                // A null serialized value is bound as a JavaScript null instead of going through
                // the TypeConverter.
                if (sValue != null) {
                    // sValue is an serialisation string. Let it be converted by the TypeConverter
                    Object value = TypeConverter.getSharedConverter().toObject(sp.getType(), sValue, factory);
                    main.setExternalProperty(sp.getName(), value);
	            } else {
	                main.setProperty(sp.getName(), null);
                }
                changed.add(sp.getName());
            }
        }
        String[] ret = new String[changed.size()];
        return changed.toArray(ret);
    }

    /**
     * get the current results
     * 
     * @return the current return values
     */
    public ScriptProperty[] getOutputs() {
        return out;
    }

    /**
     * has the unit an error was thown
     * 
     * @return has error
     */
    public boolean hasError() {
        return error != null;
    }

    /**
     * the error message in case of an hasError == true
     * 
     * @return the error message
     */
    public String getErrorMessage() {
        if (error != null && error.getMessage() != null)
            return error.getMessage();
        return "Unknown error";
    }

    /**
     * Is the script running as function
     */
    public boolean isFunction() {
        return functionName != null;
    }

    /**
     * Example: functionName "f" with args a and b gives "function f(a, b) {\n<script>\n}\n_retVal
     * = f(a, b);\n".
     */
    private String buildFunctionScript() {
        String paramsList = buildParamsList();
        
        StringBuffer functionString = new StringBuffer("function " + functionName + "(");
        functionString.append(paramsList);
        functionString.append(") {\n");
        functionString.append(script);
        functionString.append("\n}\n");
        functionString.append("_retVal = " + functionName + "(");
        functionString.append(paramsList);
        functionString.append(");\n");
        
        return functionString.toString();
    }

    /**
     * Joins argument names with ", " in order, for example "a, b"; with no args it is the empty
     * string.
     */
    private String buildParamsList() {
        StringBuffer paramsList = new StringBuffer();
        for(int ii = 0; ii < this.args.length; ii++) {
            if(this.args != null && this.args.length > 0) {
                paramsList.append(this.args[ii].getName());
                if(ii < (this.args.length - 1)) {
                    paramsList.append(", ");
                }
            }
        }
        return paramsList.toString();
    }
}
