package ch.dunes.scripting.jsmodel;

import ch.dunes.model.dunes.VersionHistoryItem;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * A VersionHistoryItem object represents one change in the
 * model
 */
public class JSVersionHistoryItem
		extends JSObject
{
	/**
	 * Serial version.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The JS constant for this object
	 */
	public static final String JS_NAME = "VersionHistoryItem";

	/**
	 * Creates a new VersionHistoryItem Object from a VersionHistoryItem object
	 * 
	 * @param scope
	 *            scope
	 * @param vh
	 *            the version
	 * @return a new JS scriptable, or null if vh is null
	 * @throws EvaluatorException
	 *             if an exception occur
	 */
	public static JSObject createInstance(Scriptable scope, Object vh)
			throws EvaluatorException
	{
		if (vh==null)
			return null;
		Context ctx = Context.getCurrentContext();
		JSObject myObject = null;
		try
		{
			Object[] args = new Object[]{vh};
			myObject = (JSObject) ctx.newObject(scope, JS_NAME, args);
			myObject.setModelObject(vh);
		}
		catch (Exception e)
		{
			throw new EvaluatorException("Cannot create VersionHistoryItem object : "+e);
		}
		return myObject;
	}

	/**
	 * Return wrapped object.
	 * 
	 * @return a vhi
	 */
	private VersionHistoryItem getVersionHistoryItem()
	{
		return (VersionHistoryItem) m_dbObject;
	}

	/**
	 * Return comment.
	 * 
	 * @return in a string
	 */
	public String jsGet_comment()
	{
		return getVersionHistoryItem().getComment();
	}

	/**
	 * Return date.
	 * 
	 * @return date of importance
	 */
	public Object jsGet_date()
	{
		return Definitions.newScriptableObject(this, getVersionHistoryItem().getDate());
	}

	/**
	 * Return version.
	 * 
	 * @return version
	 */
	public String jsGet_version()
	{
		return getVersionHistoryItem().getVersion();
	}

	/**
	 * Return user.
	 * 
	 * @return user modifying
	 */
	public String jsGet_user()
	{
		return getVersionHistoryItem().getUsername();
	}

	@Override
	public String getClassName()
	{
		return JS_NAME;
	}
}
