package ch.dunes.model.task;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.workflow.IWorkflowFactory;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.model.workflow.WorkflowTokenAttributeStack;
import ch.dunes.model.workflow.XmlWorkflowTokenAttributeReader;
import ch.dunes.model.workflow.XmlWorkflowTokenAttributeWriter;
import ch.dunes.util.ObjectCompare;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Persistent task; the workflow, token and parameter caches are transient and rebuilt lazily after
 * deserialization or invalidate().
 */
public class Task extends DunesObject
{
	private static final long serialVersionUID = 3L;

	// workflow status constants
	public static final int STATE_UNKNOWN = 0;
	public static final int STATE_PENDING = 1;
	public static final int STATE_RUNNING = 2;
	public static final int STATE_FINISHED = 3;
	public static final int STATE_SUSPENDED = 4;

	/**
	 * Negative states are terminal failures; the positive states run from pending to finished.
	 */
	public static final int STATE_CANCELED = -2;
	public static final int STATE_ERROR = -1;
	
	/**
	 * Fixed mask string for a password that is not shown.
	 */
	public static final String BLANK_PASSWORD = "******";

	public static final int MODE_NORMAL = 0;
	public static final int MODE_RESTART_IN_THE_PAST = 1;

	// public members
	public String workflowId = null;
	public String name = null;
	public String description = null;
	public int state = STATE_UNKNOWN;
	public String xmlParameters = null;
	public Date executionDate = null;
	public String recurrencePattern = null;
	// recurrence cycle needs to be specified for a recurrent task. Checking its value helps identifying if a task is
	// recurrent or not. It can hold 'one-time' to specify it's a non-recurrent task.
	public String recurrenceCycle = null;
	public Date recurrenceEndDate = null;
	public Date lastExecutionDate = null;
	// user credentials for the task execution
	public String runningUserName = null;
	public String runningPassword = null;
	public int restartMode = MODE_NORMAL;
	public String runningInstanceId = null;

	public long version;

	// caches
	private transient Workflow workflow = null;
	private transient Collection<WorkflowToken> workflowTokens = null;
	/**
	 * Parsed form of xmlParameters; the two are kept in sync by the setters and storeParameters().
	 */
	public transient List<WorkflowTokenAttributeStack> parameterStacks = null;


	public Task(String id)
	{
		super(id);
	}

	public Task(IObjectFactory factory, String id)
	{
		super(factory, id);
	}

	/*
	 * property access methods
	 */

	@Override
	public String getName()
	{
		return name;
	}

	public void setName(String value)
	{
		name = value;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String value)
	{
		description = value;
	}

	public int getState()
	{
		return state;
	}

	public void setState(int value)
	{
		state = value;
	}

	public Date getExecutionDate()
	{
		return executionDate;
	}

	public void setExecutionDate(Date value)
	{
		executionDate = value;
	}

	public String getRecurrencePattern()
	{
		return recurrencePattern;
	}

	public void setRecurrencePattern(String value)
	{
		recurrencePattern = value;
	}
	
	public String getRecurrenceCycle()
	{
		return recurrenceCycle;
	}

	public void setRecurrenceCycle(String value)
	{
		recurrenceCycle = value;
	}

	public Date getRecurrenceEndDate()
	{
		return recurrenceEndDate;
	}

	public void setRecurrenceEndDate(Date value)
	{
		recurrenceEndDate = value;
	}

	public Date getLastExecutionDate()
	{
		return lastExecutionDate;
	}

	public void setLastExecutionDate(Date value)
	{
		lastExecutionDate = value;
	}

	public String getRunningUserName()
	{
		return runningUserName;
	}

	public void setRunningUserName(String value)
	{
		if (!ObjectCompare.equals(runningUserName, value))
			runningUserName = value;
	}

	public String getRunningPassword()
	{
		return runningPassword;
	}

	public void setRunningPassword(String value)
	{
		if (!ObjectCompare.equals(runningPassword, value))
			runningPassword = value;
	}

	public int getRestartMode()
	{
		return restartMode;
	}
	
	public void setRestartMode(int value)
	{
		restartMode = value;
	}
	
	public String getRunningInstanceId()
	{
		return runningInstanceId;
	}

	public void setRunningInstanceId(String runningInstanceId)
	{
		this.runningInstanceId = runningInstanceId;
	}

	public long getVersion()
	{
		return version;
	}

	public void setVersion(long version)
	{
		this.version = version;
	}
	
	public boolean shouldRestartInThePast()
	{
		return restartMode == MODE_RESTART_IN_THE_PAST;
	}
	
	@Override
	public String getDunesObjectName()
	{
		return "Task";
	}

	/*
	 * object access methods
	 */

	@Override
	public synchronized void invalidate()
	{
		// Clears the caches after the parent invalidates, so the next getter reloads from the
		// factory.
		super.invalidate();

		workflow = null;
		workflowTokens = null;
		parameterStacks = null;
	}

	/*
	 * object reference access methods
	 */

	public String getWorkflowId()
	{
		return workflowId;
	}
	public void setWorkflowId(String value)
	{
		workflowId = value;
	}

	public Workflow getWorkflow()
	{
		if (workflow == null && workflowId != null) {
			try {
				// Any lookup failure is ignored and leaves the cache null, so a later call retries
				// the lookup.
				workflow = ((IWorkflowFactory)getFactory()).getWorkflowForId(workflowId);
			} catch (Exception ex) {
				IgnoredException.ignore(ex);
			}
		}

		return workflow;
	}
	public void setWorkflow(Workflow value)
	{
		workflow = value;
		if (value != null)
			workflowId = value.getId();
	}
	public Collection getWorkflowTokens()
	{
		if (workflowTokens == null) {
			try {
				// On failure the method returns null and retries on the next call.
				workflowTokens = ((ITaskFactory)getFactory()).getWorkflowTokens(this);
			} catch (Exception ex) {
				IgnoredException.ignore(ex);
			}
		}

		return workflowTokens;
	}

	/*
	 * Parameters
	 */

	private void convertXmlToParameters()
	{
		if (xmlParameters != null) {
			
			XmlWorkflowTokenAttributeReader reader = new XmlWorkflowTokenAttributeReader();
			
			// The reader is handed this task and fills parameterStacks itself; with no XML an
			// empty list stands in.
			reader.loadFromXmlTaskContent(xmlParameters, this);
		} else {
			parameterStacks = new Vector<WorkflowTokenAttributeStack>();
		}
	}
	private void convertParametersToXml()
	{
		if (parameterStacks != null) {
			
			XmlWorkflowTokenAttributeWriter writer = new XmlWorkflowTokenAttributeWriter();
			
			xmlParameters = writer.getXmlContentFromAttributeStacks(parameterStacks);
		} else {
			xmlParameters = null;
		}
	}

	public String getXmlParameters()
	{
		return xmlParameters;
	}
	public void setXmlParameters(String value)
	{
		xmlParameters = value;
		// Parses immediately, so parameterStacks always reflects the new XML.
		convertXmlToParameters();
	}

	public List<WorkflowTokenAttributeStack> getParameterStacks()
	{
		if (parameterStacks == null)
			convertXmlToParameters();
		return parameterStacks;
	}
	public void setParameterStacks(List<WorkflowTokenAttributeStack> value)
	{
		parameterStacks = value;
		// Setting null clears xmlParameters too.
		convertParametersToXml();
	}

	public void setParameters(Collection<WorkflowTokenAttribute> value)
	{
		WorkflowTokenAttributeStack stack = new WorkflowTokenAttributeStack();
		stack.setWorkflowAttributes(value);

		parameterStacks = new Vector<WorkflowTokenAttributeStack>(1);
		parameterStacks.add(stack);

		convertParametersToXml();
	}
	
	/**
	 * Returns the live attributes of the first stack; edits reach xmlParameters only after
	 * storeParameters() is called.
	 */
	public Collection<WorkflowTokenAttribute> getParameters() {
		
		Collection<WorkflowTokenAttribute> result = null;

		List stacks = getParameterStacks();

		// With no stacks, an empty stack is added so the returned collection belongs to the task.
		if (stacks.size() > 0) {
			WorkflowTokenAttributeStack stack = (WorkflowTokenAttributeStack) stacks.
					iterator().next();

			result = stack.getWorkflowAttributes();

		} else {
			result = new Vector<WorkflowTokenAttribute>();

			WorkflowTokenAttributeStack stack = new WorkflowTokenAttributeStack();
			stack.setWorkflowAttributes(result);

			stacks.add(stack);
		}

		return result;
	}
	
	/**
	 * Call after editing the collection from getParameters() to rewrite xmlParameters.
	 */
	public void storeParameters() {
		
		convertParametersToXml();
	}

	/**
	 * The task is recurrent if a cycle has been defined that is
	 * something different than "one-time"
	 * 
	 * @return If the task is recurrent
	 */
	public boolean isTaskRecurrent()
	{
		if (this.recurrenceCycle != null) {
			return !this.recurrenceCycle.equals("one-time");
		}
		return false;
	}

	/**
	 * Get the date that will be used as reference for non recurrent tasks
	 * to check if the task should be re-run
	 */
	public Date getComparisonDate()
	{
		// Returns the later of both dates, whichever exists when only one is set, or null when
		// neither is.
		Date retDate = null;
		// if a task was already run, we need to check to compare against the most "probable" date for its running
		if (executionDate != null && lastExecutionDate != null) {
			// if we have both dates, we take the later as "probable" date.
			if (executionDate.after(lastExecutionDate)) {
				retDate = executionDate;
			} else {
				retDate = lastExecutionDate;
			}
		} else if (executionDate == null) {
			// if there's no executionDate, we use the last execution date
			retDate = lastExecutionDate;
		} else {
			// in the case there's no lastExecutionDate, we use the executionDate
			retDate = executionDate;
		}
		return retDate;
	}

	/**
	 * The task finished if one of the following terms is valid: 
	 * - the state is CANCELED 
	 * - the task is recurrent and there's no next execution date (that means it reached the end date) 
	 * - the task is not recurrent and the
	 * state is STATE_FINISHED or STATE_ERROR
	 * 
	 * @return If the task is finished
	 */
	public boolean isFinishedState()
	{
		if (state == STATE_CANCELED) {
			return true;
		} else if (isTaskRecurrent()) {
			// next execution date is returned only if it's not beyond the end date,
			// so a null result means the task is finished for a recurrent task
			return (TaskHelper.getNextExecutionDateFromNow(this) == null);
		} else {
			// Pending, running, suspended and unknown states count as not finished.
			return (state == STATE_FINISHED || state == STATE_ERROR);
		}
	}

	@Override
	public String toString(){
		return 	new ToStringBuilder(this).
					append("id",getId()).
					append("name",getName()).
					append("state",getState()).
					toString();
	}

}
