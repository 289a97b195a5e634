/*
 * Exposes a NotFoundObject to scripts as the NotFound class, with read-only access to the original
 * string representation and type it records. It prints as notfound in string contexts.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.type.NotFoundObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * The Javascript version of NotFoundObject
 */
public class JSNotFound
	extends JSObject
	implements Scriptable
{
	private static final long serialVersionUID = 1L;

	public static final String	JS_NAME = "NotFound";

	/**
	 * Returns null for a null model. Otherwise it builds the object through the scope's NotFound
	 * constructor, binds the given model, and wraps any failure in EvaluatorException.
	 */
	public static JSObject createInstance(Scriptable scope, Object modelObject) throws EvaluatorException
	{
		Context		ctx;
		JSObject	myObject = null;

		if (modelObject == null)
		{
			return null;
		}

		ctx = Context.getCurrentContext();

	    try
	    {
	    	Object[]	args = {modelObject};

	    	myObject = (JSObject) ctx.newObject(scope, JS_NAME, args);
	    	myObject.setModelObject(modelObject);
	    }
	    catch (Exception e)
	    {
	    	throw new EvaluatorException("Cannot create " + JS_NAME + " object : " + e);
	    }
		return myObject;
	}

	/**
     * Not-found objects are converted to the string "notfound" when no type or a string is requested.
     */
	public Object  getDefaultValue(Class typeHint) {
    	if (typeHint == null || String.class.isAssignableFrom(typeHint))
    		return "notfound";
    	// Other hints fall through to JSObject's form, ClassName:toString(), so even a number hint
    	// yields a string such as NotFound: followed by toString().
    	return super.getDefaultValue(typeHint);
    }

	public String getClassName()
	{
		return(JS_NAME);
	}

	protected NotFoundObject getNotFoundObject()
	{
		return (NotFoundObject) m_dbObject;
	}

	public String jsGet_originalStringRepresentation()
	{
		return getNotFoundObject().getOriginalStringRepresentation();
	}

	public String jsGet_originalType()
	{
		return getNotFoundObject().getOriginalType();
	}
}
