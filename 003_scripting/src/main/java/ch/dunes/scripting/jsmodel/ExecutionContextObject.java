package ch.dunes.scripting.jsmodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Describes an execution context object which provides access to executing workflow
 * state parameters. 
 *
 */
public class ExecutionContextObject extends ScriptableObject {

	/** GENERATED CONST: serialVersionUID */
	private static final long serialVersionUID = -7153589045139493555L;

	private static final String JS_NAME = "ExecutionContext";	
	
	/**
	 * Trace ID parameter name
	 */
	public static final String TRACE_ID = "traceId";
	/**
	 * Ancestor token parameter name
	 */
	public static final String ANCESTOR_TOKEN_ID = "ancestorTokenId";
	/**
	 * Log marker parameter name
	 */
	public static final String LOG_MARKER = "logMarker";
	
	
	/**
	 * Global parameters. Parameter name is the key.
	 */
	private Map<String, ExecutionParameter> globalParameters = new HashMap<String, ExecutionParameter>();

	/**
	 * Internal trace parameters. Parameter name is the key.
	 */
	private Map<String, ExecutionParameter> traceParameters = new HashMap<String, ExecutionParameter>();
	
	/**
	 * Single-argument constructor that defines the parent scope of this instance.
	 * @param scope
	 */
	public ExecutionContextObject(Scriptable scope) {
		// Exposes script-visible workflow parameters plus a separate trace map that scripts cannot
		// reach through the defined functions.
		super();
		
		setParentScope(scope);
		
		// Only these three methods are callable from scripts, and DONTENUM keeps them out of
		// property enumeration.
		defineFunctionProperties(new String[] {"getParameter", "contains", "parameterNames"},
				ExecutionContextObject.class, ScriptableObject.DONTENUM);
	}
	
	/* (non-Javadoc)
	 * @see org.mozilla.javascript.ScriptableObject#getClassName()
	 */
	@Override
	public String getClassName() {
		return JS_NAME;
	}
	
	
	/*****************************************************************
	 * Open Runtime APIs
	 ****************************************************************/
	
	/**
	 * Get a parameter from this object. If the parameter cannot be
	 * found, null is returned.
	 * @param name The parameter name.
	 * @return Returns the requested parameter.
	 */
	public Object getParameter(String name) {
		// Returns null both for a missing name and for a parameter stored with a null value; use
		// contains to tell these apart.
		ExecutionParameter execParam = globalParameters.get(name);
		if (execParam == null) {
			return null;
		} else {
			return execParam.getValue();
		}
	}
	
	public String getParameterType(String name) {
		ExecutionParameter execParam = globalParameters.get(name);
		if (execParam == null) {
			return null;
		} else {
			return execParam.getType();
		}
	}
	
	/**
	 * Does this object contain a particular parameter.
	 * @param name The parameter name.
	 * @return Returns true if this object contains the parameter,
	 * otherwise false.
	 */
	public boolean contains(String name) {
		return globalParameters.containsKey(name);
	}
	
	/**
	 * Get the parameter names.
	 * @return Returns a Set of parameter names.
	 */
	public Set<String> parameterNames() {
		// Returns the live key set, so later addParameter calls show up in it.
		return globalParameters.keySet();
	}

	/**
	 * Internal implementation for {@link Scriptable#getDefaultValue(Class)}.  This implementation simply
	 * returns the result of the Java <tt>toString()</tt> method.
	 * @param hint The requested type hint.
	 * @return Returns the string representation of this object.
	 */
	public Object getDefaultValue(Class hint) {
		// Every type hint, including number, yields the toString text.
		return toString();
	}

	
	/*****************************************************************
	 * Mutators
	 ****************************************************************/
	
	public void addParameter(String name, String type, Object val) {
		// Adding an existing name replaces the previous parameter.
		globalParameters.put(name, new ExecutionParameter(name, type, val));
	}
	
	/*****************************************************************
	 * Internal APIs to support traceable workflow execution
	 ****************************************************************/

    /**
     * Get an internal trace parameter from this object. If the parameter cannot be
     * found, null is returned.
     * @param name The parameter name.
     * @return Returns the requested parameter.
     */
    public Object getTraceParameter(String name) {
        ExecutionParameter execParam = traceParameters.get(name);
        if (execParam == null) {
            return null;
        } else {
            return execParam.getValue();
        }
    }
	
    public String getTraceParameterType(String name) {
        ExecutionParameter execParam = traceParameters.get(name);
        if (execParam == null) {
            return null;
        } else {
            return execParam.getType();
        }
    }
    
    /**
     * Mutator that adds an internal trace parameter.
     * @param name
     * @param type
     * @param val
     */
    public void addTraceParameter(String name, String type, Object val) {
        // Stored apart from global parameters, so the same name can exist in both maps
        // independently.
        traceParameters.put(name, new ExecutionParameter(name, type, val));
    }
	
	/*****************************************************************
	 * Private helper classes
	 ****************************************************************/
	
	/**
	 * Bean that describes a given parameter entry in an {@link ExecutionContextObject}.
	 */
	private static class ExecutionParameter {
		
		private String name;
		private String type;
		private Object value;
		
		/**
		 * 3-argument constructor that captures the name, type, and actual value 
		 * of a given parameter.
		 * @param name The name of the parameter.
		 * @param type A string containing the type of this parameter.
		 * @param value The actual object which backs this parameter.
		 */
		public ExecutionParameter(String name, String type, Object value) {
			this.name = name;
			this.type = type;
			this.value = value;
		}
		
		/**
		 * Getter for the parameter type.
		 * @return A string containing the type of this parameter.
		 */
		public String getType() {
			return type;
		}
		/**
		 * Setter for the type of this parameter.
		 * @param type A string containing the type of this parameter.
		 */
		public void setType(String type) {
			this.type = type;
		}
		/**
		 * Getter for the name of this parameter.
		 * @return The name of this parameter.
		 */
		public String getName() {
			return name;
		}
		/**
		 * Setter for the name of this parameter.
		 * @param name The name of this parameter.
		 */
		public void setName(String name) {
			this.name = name;
		}
		/**
		 * Getter for the value backing this parameter.
		 * @return The actual object representing the value which is set
		 * on this parameter.
		 */
		public Object getValue() {
			return value;
		}
		/**
		 * Setter for the value backing this parameter.
		 * @param value The actual object representing the value 
		 * which is set on this parameter.
		 */
		public void setValue(Object value) {
			this.value = value;
		}
		
	}
}
