package ch.dunes.scripting.jsmodel;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JSTask_Abstract
{
	protected Logger log = LoggerFactory.getLogger(getClass());

	
	protected JSTask main;

	public JSTask_Abstract(JSTask js)
	{
		main = js;
	}

	protected JSTask getScope()
	{
		return main;
	}


	/**
	 * Retourne l'etat de la tache
	 */
	public abstract String jsGet_state();

	/**
	 * Retourne le nom de l'operation realisée par cette tache.
	 */
	public abstract String jsGet_operation();

	/**
	 * Retourne l'avancement de la tache
	 */
	public abstract float jsGet_percentCompleted();

	/**
	 * Retourne l'erreur si la tache est terminé
	 */
	public abstract String jsGet_error();


	/**
	 * Annule la tache
	 */
	public abstract void jsFunction_cancel();
	
	/*
	 * Return the vendor of this task
	 */
	public abstract String jsGet_vendor();
	
	public abstract void jsFunction_suspend();

	public abstract void jsFunction_resume();

	
	public abstract Date jsGet_executionDate();

	public abstract void jsSet_executionDate(Object value);

	public abstract Object jsGet_parameters();

	public abstract void jsSet_parameters(Object value);

	public abstract Boolean jsGet_restartInPast();

	public abstract void jsSet_restartInPast(Boolean value);

	public abstract Boolean jsGet_isRecurrent();

	
	/**
	 * return the "name" of this task.
	 */
	
	public abstract String jsGet_name();
	
	/**
	 * return the "workflow" of this task.
	 */
	
	public abstract JSWorkflow jsGet_workflow();
	
	
	/**
	 * return the "execution" history of this task.
	 */
	
	public abstract Object jsGet_executions();

	/**
	 * add a parameter to this task
	 */
	public abstract void jsFunction_addParameter(String key, Object value);


}
