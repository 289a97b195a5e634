/*
 * Exposes a LogQuery model to Rhino scripts as the LogQuery class. Rhino turns each jsGet_/jsSet_
 * pair into a script property that reads or writes the wrapped model through getLogQuery.
 * createInstance points a new script object at an existing model, while a script-side new
 * LogQuery() starts from an empty one. Setters reject unusable input with EvaluatorException.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.client.LogQuery;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;

import java.util.Calendar;
import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class JSLogQuery extends JSObject
{
	private static final long serialVersionUID = 1L;

	public static final String	JS_NAME = "LogQuery";

	/**
	 * Returns null for a null model. Context.newObject runs the scope's LogQuery constructor,
	 * which installs a fresh LogQuery, and setModelObject then replaces it with the given model.
	 * The LogQuery class must already be defined in the scope, and any failure surfaces as
	 * EvaluatorException.
	 */
	public static JSObject createInstance(Scriptable scope, Object logQuery) throws EvaluatorException
	{
		Context		ctx;
		JSObject	myObject = null;

		if (logQuery == null)
		{
			return null;
		}

		ctx = Context.getCurrentContext();

		try
		{
			Object[]	args = {logQuery};

			myObject = (JSObject) ctx.newObject(scope, JS_NAME, args);
			myObject.setModelObject(logQuery);
		}
		catch (Exception e)
		{
			throw new EvaluatorException("Cannot create " + JS_NAME + " object : " + e);
		}
		return myObject;
	}

	public String getClassName()
	{
		return JS_NAME;
	}

	public void jsConstructor()
	{
		setModelObject(new LogQuery());
	}

	public int jsGet_fetchLimit()
	{
		return getLogQuery().getFetchLimit();
	}

	public void jsSet_fetchLimit(int fetchLimit)
	{
		getLogQuery().setFetchLimit(fetchLimit);
	}

	public Date jsGet_fromDate()
	{
		return getLogQuery().getFromDate();
	}

	/**
	 * Null and undefined are refused before conversion, and after Definitions.toJavaObject only a
	 * java.util.Date is accepted. The Calendar round trip stores the new Date that getTime
	 * returns, so later changes to the script's Date object do not reach the query.
	 */
	public void jsSet_fromDate(Object date)
	{
		Calendar when = null;

		if (date == null || date instanceof Undefined)
		{
			throw new EvaluatorException("'date' parameter is empty !");
		}
		else
		{
			date = Definitions.toJavaObject(date);
			if (date instanceof Date)
			{
				when = Calendar.getInstance();
				when.setTime((Date) date);
				getLogQuery().setFromDate(when.getTime());
			}
			else
			{
				throw new EvaluatorException("'date' parameter is not a Date object !");
			}
		}
	}

	public Date jsGet_toDate()
	{
		return getLogQuery().getToDate();
	}

	/**
	 * Same checks and copying as jsSet_fromDate, applied to the end of the range.
	 */
	public void jsSet_toDate(Object date)
	{
		Calendar	when = null;

		if (date == null || date instanceof Undefined)
		{
			throw new EvaluatorException("'date' parameter is empty !");
		}
		else
		{
			date = Definitions.toJavaObject(date);
			if (date instanceof Date)
			{
				when = Calendar.getInstance();
				when.setTime((Date) date);
				getLogQuery().setToDate(when.getTime());
			}
			else
			{
				throw new EvaluatorException("'date' parameter is not a Date object !");
			}

		}
	}

	public String jsGet_originatorId()
	{
		return getLogQuery().getOriginatorId();
	}

	public void jsSet_originatorId(String originatorId)
	{
		getLogQuery().setOriginatorId(originatorId);
	}

	public String jsGet_targetUri()
	{
		return getLogQuery().getTargetUri().toString();
	}

	/**
	 * A string that URI rejects throws before setTargetUri is reached, so the previous target
	 * stays in place and the parse message is carried in the EvaluatorException.
	 */
	public void jsSet_targetUri(String targetUri)
	{
		try
		{
			getLogQuery().setTargetUri(new URI(targetUri));
		}
		catch (MalformedURIException e)
		{
			throw new EvaluatorException("Unable to set target uri (Reason : " + e.getMessage() + ")");
		}
	}

	public int jsGet_severityThreshold()
	{
		return getLogQuery().getSeverityThreshold();
	}

	public void jsSet_severityThreshold(int severityThreshold)
	{
		getLogQuery().setSeverityThreshold(severityThreshold);
	}

	// Private
	//
	private LogQuery getLogQuery()
	{
		// Assumes the wrapped model is a LogQuery; any other model makes every accessor fail with
		// ClassCastException.
		return (LogQuery) m_dbObject;
	}
}
