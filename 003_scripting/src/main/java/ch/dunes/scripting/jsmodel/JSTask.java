package ch.dunes.scripting.jsmodel;

import ch.dunes.model.task.Task;

import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * A JavaScript object representing a Task
 */
public class JSTask
		extends JSObject
{
	private static final long serialVersionUID = 1L;
	public static final String JS_NAME = "Task";
	/**
	 * Creates a new JSTask Object from a Task object
	 * 
	 * @param scope
	 *            les parametres de scope
	 * @param vh
	 *            la tache dont cet objet est une representation
	 * @return un nouvel objet JSTask, ou null si vh est null
	 * @throws EvaluatorException
	 *             si on ne peut pas creer l'objet "Task"
	 */
	public static JSTask createInstance(Scriptable scope, Object vh)
			throws EvaluatorException
	{
		if (vh==null)
			return null;
		Context ctx = Context.getCurrentContext();
		JSTask myObject = null;
		try
		{
			Object[] args = new Object[]{vh};
			myObject = (JSTask) ctx.newObject(scope, JS_NAME, args);
			myObject.setModelObject(vh);
		}
		catch (Exception e)
		{
			throw new EvaluatorException("Cannot create "+JS_NAME+" object : "+e);
		}
		return myObject;
	}
	
	@Override
	public String getClassName()
	{
		return JS_NAME;
	}

	/**
	 * l'objet java modelisé par cet objet
	 */
	protected JSTask_Abstract m_helper;

	@Override
	protected void setModelObject(Object h)
	{
		super.setModelObject(h);
		if (h instanceof Task)
		{
			m_helper = new JSTask_Dunes(this);
		}
		else
		{
			throw new IllegalArgumentException("Unable to wrap scriptable object : "+h);
		}

	}

	// --------------------------------------------
	// Methods available on script
	// --------------------------------------------

	/**
	 * Retourne l'etat de la tache
	 */
	public String jsGet_state()
	{
		return m_helper.jsGet_state();
	}

	/**
	 * Retourne le nom de l'operation realisée par cette tache.
	 */
	public String jsGet_operation()
	{
		return m_helper.jsGet_operation();
	}

	/**
	 * Retourne l'avancement de la tache
	 */
	public float jsGet_percentCompleted()
	{
		return m_helper.jsGet_percentCompleted();
	}

	/**
	 * Retourne l'erreur si la tache est terminé
	 */
	public String jsGet_error()
	{
		return m_helper.jsGet_error();
	}

	/**
	 * Annule la tache
	 */
	public void jsFunction_cancel()
			throws EvaluatorException
	{
		m_helper.jsFunction_cancel();
	}

	/**
	 * Suspends running task
	 */
	public void jsFunction_suspend()
			throws EvaluatorException
	{
		m_helper.jsFunction_suspend();
	}


	/**
	 * Resume suspended task
	 */
	public void jsFunction_resume()
			throws EvaluatorException
	{
		m_helper.jsFunction_resume();
	}


	/**
	 * get the id of this task
	 */
	@Override
	public String jsGet_id()
	{
		return getID();
	}

	/**
	 * Get the execution date of this task
	 * 
	 * @return a Date Object
	 */
	public Date jsGet_executionDate()
			throws EvaluatorException
	{
		return m_helper.jsGet_executionDate();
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
		m_helper.jsSet_executionDate(value);
	}

	/**
	 * Retrieve the parameters of this task as a JSScriptable object
	 */
	public Object jsGet_parameters()
			throws EvaluatorException
	{
		return m_helper.jsGet_parameters();
	}

	/**
	 * Set the parameters of this task , from a JSScriptable object
	 */
	public void jsSet_parameters(Object value)
			throws EvaluatorException
	{
		m_helper.jsSet_parameters(value);
	}

	/**
	 * Add a parameter to the task
	 */
	public void jsFunction_addParameter(String key, Object value)
			throws EvaluatorException
	{
		m_helper.jsFunction_addParameter(key, value);
	}

	/**
	 * Indicates whether this task will be restarted in the past if Dunes have been halted
	 */
	public Boolean jsGet_restartInPast()
			throws EvaluatorException
	{
		return m_helper.jsGet_restartInPast();
	}

	/**
	 * Indicates whether this task will be restarted if Dunes have been halted
	 */
	public void jsSet_restartInPast(Boolean value)
			throws EvaluatorException
	{
		m_helper.jsSet_restartInPast(value);
	}

	/**
	 * Indicates whether this task is recurrent
	 */
	public Boolean jsGet_isRecurrent()
	{
		return m_helper.jsGet_isRecurrent();
	}

	/**
	 * return the "name" of this task.
	 */
	public String jsGet_name()
	{
		return m_helper.jsGet_name();
	}


	/**
	 * return the "Workflow" of this task.
	 */
	public JSWorkflow jsGet_workflow()
	{
		return m_helper.jsGet_workflow();
	}

	/**
	 * return the "Execution" history of this task.
	 */
	public Object jsGet_executions()
	{
		return m_helper.jsGet_executions();
	}


}
