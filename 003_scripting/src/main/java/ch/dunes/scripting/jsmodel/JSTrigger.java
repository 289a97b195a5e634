package ch.dunes.scripting.jsmodel;

import ch.dunes.vso.sdk.api.PluginTrigger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * A JavaScript Representation of a plugin Trigger Object
 */
public class JSTrigger
		extends JSObject
{

	private static final long serialVersionUID = 1L;

	/**
	 * Definition name of this object
	 */
	public static final String JS_NAME = "Trigger";

	@Override
	public String getClassName()
	{
		return JS_NAME;
	}

	/**
	 * Creates a new Trigger Object from a PluginTrigger Model object, in scope
	 * 
	 * @param scope
	 *            scope parameters
	 * @param pluginTrigger
	 *            the model object
	 * @return a new JSObject, or null if pluginTrigger is null
	 * @throws EvaluatorException
	 *             if cannot create this object
	 */
	public static JSObject createInstance(Scriptable scope, Object pluginTrigger)
			throws EvaluatorException
	{
		if (pluginTrigger==null)
			return null;
		Context ctx = Context.getCurrentContext();
		JSObject myObject = null;
		try
		{
			Object[] args = new Object[]{pluginTrigger};
			myObject = (JSObject) ctx.newObject(scope, JS_NAME, args);
			myObject.setModelObject(pluginTrigger);
		}
		catch (Exception e)
		{
			throw new EvaluatorException("Cannot create "+JS_NAME+" object : "+e);
		}
		return myObject;
	}

	/**
	 * Accessor for the underlying object
	 * 
	 * @return the stored trigger object
	 */
	private PluginTrigger getPluginTrigger()
	{
		return (PluginTrigger) getDatabaseObject();
	}

	/**
	 * Set the underlying plugin trigger object
	 * 
	 * @param trigger
	 *            the trigger to set
	 */
	private void setPluginTrigger(PluginTrigger trigger)
	{
		setModelObject(trigger);
	}

	/**
	 * Constructor for JS
	 * 
	 * @param moduleName
	 *            name of the module that correspond to the plugin
	 * @param timeout
	 *            the timeout as a number; -1 is used when it is not given
	 */
	public void jsConstructor(String moduleName, Object timeout)
	{
		Object realObj = Definitions.toJavaObject(timeout);
		if ((timeout==null)||(timeout instanceof Undefined))
			realObj = new Integer(-1);

		if (realObj instanceof Number)
		{
			long timeoutAsLong = ((Number) realObj).longValue();
			setPluginTrigger(new PluginTrigger(moduleName, timeoutAsLong, null, null));
		}
		else
			throw new EvaluatorException("Parameter 'timeout' is not a number");

	}

	/**
	 * Get the name of the module that will be executed
	 * 
	 * @return the name of the module
	 */
	public String jsGet_moduleName()
	{
		return getPluginTrigger().getModuleName();
	}

	/**
	 * Get the value of the timeout
	 * 
	 * @return the time out
	 */
	public long jsGet_timeout()
	{
		return getPluginTrigger().getTimeout();
	}
}
