package ch.dunes.model.sdk.query;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ognl.DunesActionCall;
import ch.dunes.model.ognl.DunesActionCall_ognl;
import ch.dunes.model.ognl.RootOgnlContext;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.OgnlInvoker;
import ch.dunes.reflection.Reflector;
import ch.dunes.reflection.ReflectorException;
import ch.dunes.reflection.ReflectorNullException;

import java.util.Hashtable;
import java.util.Map;

import ognl.MethodAccessor;
import ognl.Ognl;
import ognl.OgnlException;
import ognl.OgnlRuntime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class centralizes the OGNL expression parser and evaluator. <br>
 * It takes an SDK object, a map of named objects, and an expression string. <br>
 * <br>
 * The SDK object is defined with <code>setThis()</code> or through the constructor. <br> 
 * This object can be <code>null</code>, in this case, <code>computeResult()</code> always returns false. <br>
 * The map of named objects is passed to the class through its Constructor. <br>
 * The expression is defined with <code>setExpression()</code> or directly as a parameter with <code>computeResult()</code>. <br>
 */
public class FinderResultComparison {

	// STATIC ATTRIBUTES
	protected final static Logger log = LoggerFactory.getLogger(FinderResultComparison.class);
	
	// INSTANCE ATTRIBUTES
	private Map<String,Object> ognlMap;
	private IObjectFactory factory;
	/**
	 * The current result is stored under this key in the OGNL map, and convertExpression rewrites
	 * "#this." to point at it.
	 */
	protected final static String thisVariableName = "__current";
	private Object thisFinderResult, ognlExpression;
	
	/**
	 * Create new comparison object by a map of named objects.
	 */
	public FinderResultComparison(Map currentObjectResult, IObjectFactory factory) {
		this(currentObjectResult, factory, null);
	}
	
	/**
	 * Create new comparison object by a map of named objects and the current object.
	 */
	public FinderResultComparison(Map<String, ? extends Object> currentObjectResult, IObjectFactory factory, FinderResult thisResult) {
		this.thisFinderResult = thisResult;
		this.factory = factory;
		// Add #this ognl variable name to namespace
		this.ognlMap = new Hashtable<String,Object>();
		// The caller's map is copied, so later puts for the current object do not change it; a
		// Hashtable rejects null keys and values, so such entries in the input throw.
		this.ognlMap.putAll(currentObjectResult);
		if ( thisResult != null ) {
			this.ognlMap.put(thisVariableName, thisResult);
		}
		
	}

		
	static {
		// Accessors are registered once per class load, before any expression is evaluated by an
		// instance.
		loadMapping();
	}
	/**
	 * This method registers the OGNL accessors for FinderResult, RootOgnlContext and DunesActionCall
	 */
	public static void loadMapping() {
		OgnlPropertyAccessorForFinderResult ac = new OgnlPropertyAccessorForFinderResult();
		OgnlRuntime.setPropertyAccessor(FinderResult.class,  ac);
		OgnlRuntime.setMethodAccessor(FinderResult.class,  ac);
		OgnlRuntime.setMethodAccessor(RootOgnlContext.class,  new RootOgnlContext());
		OgnlRuntime.setMethodAccessor(DunesActionCall.class, createDunesActionCallAccessor());
	}
	public static MethodAccessor createDunesActionCallAccessor() {
		try {
			// A system property can name another MethodAccessor class; it needs a public
			// no-argument constructor.
			String className = System.getProperty("ch.dunes.scripting.ognl-action-call.class");
			if( className == null ) {
				className = DunesActionCall_ognl.class.getName();
			}
			return (MethodAccessor) Class.forName(className).newInstance();
		}
		catch(Exception ex) {
			log.error("Unable to create class for DunesActionCall Mapping in OGNL, reason : " + ex.getMessage(), ex);
			// Failing here during static initialisation makes the class unusable for the rest of
			// the JVM's life.
			throw new RuntimeException("Error while creating OGNL DunesActionCall accessor class");
		}
	}	
	/**
	 * Set the OGNL expression parsing it and store the parsed expression.
	 * @param expression
	 *            The OGNL expression string
	 * @throws ReflectorException
	 */
	public void setExpression(String expression) throws ReflectorException {
		try {
			// Replace deprecated #this with the current object variable
			expression = this.convertExpression(expression);
			// The parsed tree is kept so computeResult() can evaluate it again without reparsing.
			this.ognlExpression = Ognl.parseExpression(expression);
		} catch (OgnlException ognlException) {
			// Parse errors go to the handler, leaving the previous expression in place if it
			// returns.
			Reflector.ognlExceptionHandler(ognlException);
		}
	}

	/**
	 * Evaluate current object with an OGNL Expression
	 * 
	 * @return true if the current object matches with the expression
	 */
	public boolean computeResult() {
		if ( this.ognlExpression == null ) {
			throw new NullPointerException("expression is null");
		}
		try {
			Object result = null;
			// With no current object nothing is evaluated, and the null result makes the method
			// return false.
			if ( this.thisFinderResult != null) {
				result = OgnlInvoker.getValue(this.ognlExpression, this.factory, this.ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
			}
			if (result instanceof Boolean) {
				return (Boolean) result;
			} else if (result instanceof String) {
				// Only the string "true", in any case, gives true; any other string is false.
				return Boolean.parseBoolean((String) result);
			} else {
				return false;
			}
		} catch (OgnlException ognlException) {
			try {
				Reflector.ognlExceptionHandler(ognlException);
				return false;
			} catch (ReflectorNullException reflectorException) {
				// A null in the expression path is an expected miss and gives false without
				// logging.
				IgnoredException.ignore(reflectorException);
				return false;
			} catch (ReflectorException reflectorException) {
				log.error("computeResult() --> ", reflectorException);
				return false;
			}
		} catch (Exception e) {
			log.error("computeResult() --> ", e);
			return false;
		}
	}

	protected String convertExpression(String expression) {
		// Only the "#this." form with a dot is rewritten; a bare "#this" is left to OGNL.
		if( expression != null && expression.indexOf("#this.") != -1 ) {
			Logger logger = LoggerFactory.getLogger(this.getClass());
			logger.debug("Deprecated use of '#this' is a 'matching excpresion' presentation attribute : '"+expression+"'");
			expression = expression.replace("#this.", "#"+thisVariableName+".");
		}
		return expression;
	}
	/**
	 * Evaluate current object with an OGNL Expression
	 * 
	 * @param expression
	 *            The OGNL expression as a string
	 * @return true if the current object matches with the expression
	 * @throws IllegalArgumentException
	 */
	public boolean computeResult(String expression) throws IllegalArgumentException {
		if ( expression == null ) {
			throw new NullPointerException("expression is null");
		}
		// Replace deprecated #this with the current object variable
		expression = this.convertExpression(expression);
		try {
			Object result = null;
			if ( this.thisFinderResult != null) {
				result = OgnlInvoker.getValue(expression, this.factory, this.ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
			}
			if (result instanceof Boolean) {
				return (Boolean) result;
			} else if (result instanceof String) {
				return Boolean.parseBoolean((String) result);
			} else {
				return false;
			}
		} catch (OgnlException ognlException) {
			try {
				Reflector.ognlExceptionHandler(ognlException);
				return false;
			} catch (ReflectorNullException reflectorException) {
				IgnoredException.ignore(reflectorException);
				return false;
			} catch (ReflectorException reflectorException) {
				log.error("computeResult() --> ", reflectorException);
				return false;
			}
		} catch (Exception e) {
			log.error("computeResult() --> ", e);
			return false;
		}
	}

	/**
	 * Set the current object
	 * 
	 * @param value
	 */
	public void setThis(FinderResult value) {
		this.thisFinderResult = value;
		// setThis(null) would throw, because the Hashtable rejects null values.
		this.ognlMap.put(thisVariableName, value);
	}
}
