/*
 * Backs a scripting Task object by reading the wrapped Task from its owning JSTask on every call
 * and translating between the Task model and script values. Getters turn the task's integer state
 * and restart mode into strings, percentages and booleans, while parameters travel as
 * StringRepresentation type plus string value. Each mutating call changes the Task and then hands
 * it to the owner's factory, cast to VSOFactoryClient, through updateTask, suspendTask, resumeTask
 * or deleteTask. Most failures reach scripts as EvaluatorException.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.task.Task;
import ch.dunes.model.workflow.WorkflowTokenAttribute;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.mozilla.javascript.EvaluatorException;

public class JSTask_Dunes
		extends JSTask_Abstract
{
	public JSTask_Dunes(JSTask js)
	{
		super(js);
	}

	/**
	 * Casts the owner's database object, so this only works after JSTask.setModelObject has stored
	 * a Task; nothing is cached, so each call sees the current object.
	 */
	public Task getTask()
	{
		return (Task) getScope().getDatabaseObject();
	}
	
	/**
	 * Retourne l'etat de la tache
	 */
	public String jsGet_state()
	{
		// Codes map as -1 error, 1 pending, 2 running, 3 finished, -2 canceled; any other code,
		// for example 0, gives "unknown".
		int state = getTask().getState();
		switch (state)
		{
		case -1:
			return "error";
		case 1:
			return "pending";
		case 3:
			return "finished";
		case 2:
			return "running";
		case -2:
			return "canceled";
		}
		return "unknown";
	}

	/**
	 * Retourne le nom de l'operation réalisée par cette tache.
	 */
	public String jsGet_operation()
	{
		return getTask().getName();
	}

	/**
	 * Retourne l'avancement de la tache
	 */
	public float jsGet_percentCompleted()
	{
		// Progress is derived from state alone, not measured: pending gives 0, running gives 50,
		// the three end states (error, finished, canceled) give 100, and an unrecognized state
		// gives -1.
		int state = getTask().getState();
		switch (state)
		{
		case -1:
			return 100f;
		case 1:
			return 0f;
		case 3:
			return 100f;
		case 2:
			return 50f;
		case -2:
			return 100f;
		}
		return -1;
	}

	/**
	 * Retourne l'erreur si la tache est terminé
	 */
	public String jsGet_error()
	{
		// Only state -1 yields a message, and it is fixed text; every other state returns null.
		int state = getTask().getState();
		if (state == -1)
			return "Unknown error (see log for details)";
		else
			return null;
	}

	/**
	 * Annule la tache
	 */
	public void jsFunction_cancel()
			throws EvaluatorException
	{
		// Cancelling is done by deleting the task through the factory; any failure, including the
		// cast, is rethrown with only its message.
		try
		{
			((VSOFactoryClient) getScope().getFactory()).deleteTask(getTask());
		}
		catch (Exception ex)
		{
			throw new EvaluatorException("Unable to cancel task : "+ex.getMessage());
		}
	}

	/**
	 * Suspends a task
	 */
	public void jsFunction_suspend()
			throws EvaluatorException
	{
		try
		{
			((VSOFactoryClient) getScope().getFactory()).suspendTask(getTask());
		}
		catch (Exception ex)
		{
			throw new EvaluatorException("Unable to suspend task : "+ex.getMessage());
		}
	}
	
	/**
	 * Resumes a  task
	 */
	public void jsFunction_resume()
			throws EvaluatorException
	{
		try
		{
			((VSOFactoryClient) getScope().getFactory()).resumeTask(getTask());
		}
		catch (Exception ex)
		{
			throw new EvaluatorException("Unable to resume task : "+ex.getMessage());
		}
	}
	
	/*
	 * Return the vendor of this task
	 */
	@Override
	public String jsGet_vendor()
	{
		return JSUtilities.VENDOR_DUNES;
	}
	
	
	/**
	 * Get the execution date of this task
	 * 
	 * @return a Date Object
	 */
	public Date jsGet_executionDate()
			throws EvaluatorException
	{
		try
		{
			return getTask().getExecutionDate();
		}
		catch (Exception ex)
		{
			throw new EvaluatorException("Unable to get execution date : "+ex.getMessage());
		}
	}

	/**
	 * Set the execution date of this task
	 * 
	 * @param value
	 *            a Date Object
	 */
	public void jsSet_executionDate(Object value)
			throws EvaluatorException
	{
		try
		{
			Calendar when = null;
			// The script value is unwrapped first; a non-Date such as a string raises an
			// EvaluatorException that the catch below rewraps, giving "Unable to set execution
			// date : Parameter is not a Date object".
			Object date = Definitions.toJavaObject(value);
			if (!(date instanceof Date))
				throw new EvaluatorException("Parameter is not a Date object");
			when = Calendar.getInstance();
			when.setTime((Date) date);
			// The local Task is changed before updateTask, so if the update throws, the in-memory
			// date keeps the new value.
			getTask().setExecutionDate(when.getTime());
			((VSOFactoryClient) getScope().getFactory()).updateTask(getTask());
		}
		catch (Exception ex)
		{
			throw new EvaluatorException("Unable to set execution date : "+ex.getMessage());
		}
	}

	/**
	 * Retrieve the parameters of this task as a JSScriptable object
	 */
	public Object jsGet_parameters()
	{
		Collection<WorkflowTokenAttribute> attributes = getTask().getParameters();
		Map<String, Object> result = new HashMap<String, Object>();
		for (WorkflowTokenAttribute attribute : attributes)
		{
			String name = attribute.getName();
			String strValue = attribute.getStringValue();
			String type = attribute.getType();
			// Each stored attribute is rebuilt into an object from its type and string value using
			// the task's factory; one that fails to convert is dropped from the result instead of
			// failing the whole read.
			StringRepresentation rep = new StringRepresentation(type, strValue);
			try
			{
				Object obj = rep.getObjectValue(getTask().getFactory());
				result.put(name, obj);
			}
			catch (Exception e)
			{
				IgnoredException.ignore(e);
			}
		}
		return Definitions.newScriptableObject(getScope(), result);
	}

	/**
	 * Set the parameters of this task , from a JSScriptable object
	 */
	public void jsSet_parameters(Object value)
			throws EvaluatorException
	{
		if (value instanceof JSProperties)
		{
			try
			{
				// Replaces the whole parameter list: each map key becomes an attribute typed by
				// StringRepresentation, so parameters whose keys are absent from the map disappear
				// from the task.
				Collection<WorkflowTokenAttribute> attributes = new Vector<WorkflowTokenAttribute>();

				Map table = ((JSProperties) value).getHashMap();
				Iterator keysIterator = table.keySet().iterator();
				while (keysIterator.hasNext())
				{
					Object k = keysIterator.next();
					Object v = table.get(k);
					Object javaObject = Definitions.toJavaObject(v);
					StringRepresentation rep = new StringRepresentation(javaObject);
					WorkflowTokenAttribute token = new WorkflowTokenAttribute(k+"", rep.getType());
					token.setStringValue(rep.getStringValue());
					attributes.add(token);
				}
				getTask().setParameters(attributes);
				((VSOFactoryClient) getScope().getFactory()).updateTask(getTask());
			}
			catch (Exception ex)
			{
				throw new EvaluatorException("Unable to set parameters : "+ex.getMessage());
			}

		}
		else
		{
			// Any value that is not a JSProperties, including null, is rejected.
			throw new EvaluatorException("parameters of a Task must be a Properties Object");
		}
	}

	/**
	 * Indicates whether this task will be restarted in the past if Dunes have
	 * been halted
	 */
	public Boolean jsGet_restartInPast()
	{
		// Any restart mode other than 1 reads as false.
		int restartMode = getTask().getRestartMode();
		return restartMode==1;
	}

	/**
	 * Indicates whether this task will be restarted if Dunes have been halted
	 */
	public void jsSet_restartInPast(Boolean value)
	{
		int oldValue = getTask().getRestartMode();

		// The task is only sent to updateTask when the mode really changes: true sets 1, false
		// sets 0, and a request for the current mode does nothing. A null value fails on unboxing
		// with a NullPointerException.
		if (value && (oldValue!=1))
		{
			getTask().setRestartMode(1);
			try
			{
				((VSOFactoryClient) getScope().getFactory()).updateTask(getTask());
			}
			catch (Exception ex)
			{
				throw new EvaluatorException("Unable to set restartMode parameter : "+ex.getMessage());
			}
		}
		else if (!value && (oldValue!=0))
		{
			getTask().setRestartMode(0);
			try
			{
				((VSOFactoryClient) getScope().getFactory()).updateTask(getTask());
			}
			catch (Exception ex)
			{
				throw new EvaluatorException("Unable to set restartMode parameter : "+ex.getMessage());
			}
		}

	}

	/**
	 * Indicates whether this task is recurrent
	 */
	public Boolean jsGet_isRecurrent()
	{
		return getTask().isTaskRecurrent();
	}

	@Override
	public String jsGet_name()
	{
		return getTask().getName();
	}

	@Override
	public JSWorkflow jsGet_workflow()
	{
		return (JSWorkflow) Definitions.newScriptableObject(getScope(), getTask().getWorkflow());
	}

	@Override
	public Object jsGet_executions()
	{
		return Definitions.newScriptableObject(getScope(), getTask().getWorkflowTokens());
	}

	@Override
	public void jsFunction_addParameter(String key, Object value)
	{
		try
		{
			// Works on the task's existing collection, or a new Vector when it has none, then
			// writes it back with setParameters and updateTask.
			Collection<WorkflowTokenAttribute> attributes = getTask().getParameters();
			if (attributes==null)
				attributes = new Vector<WorkflowTokenAttribute>();
			WorkflowTokenAttribute oneAttribute = null;
			// Lookup is by exact name and the first match wins; a match has its type and value
			// overwritten in place, otherwise a new attribute is appended. Adding "count" twice
			// leaves one "count" attribute holding the second value.
			for (WorkflowTokenAttribute attribute : attributes)
			{
				if (attribute.getName().equals(key))
				{
					oneAttribute = attribute;
					break;
				}
			}
			Object javaObject = Definitions.toJavaObject(value);
			StringRepresentation rep = new StringRepresentation(javaObject);
			if (oneAttribute==null)
			{
				oneAttribute = new WorkflowTokenAttribute(key, rep.getType());
				attributes.add(oneAttribute);
			}
			else
			{
				oneAttribute.setType(rep.getType());
			}

			oneAttribute.setStringValue(rep.getStringValue());
			getTask().setParameters(attributes);
			((VSOFactoryClient) getScope().getFactory()).updateTask(getTask());
		}
		catch (Exception ex)
		{
			throw new EvaluatorException("Unable to add parameter , reason : "+ex.getMessage());
		}
	}

}
