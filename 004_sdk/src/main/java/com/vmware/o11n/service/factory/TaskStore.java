package com.vmware.o11n.service.factory;

import ch.dunes.model.task.Task;
import ch.dunes.model.task.TaskHelper;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.DunesServerException;
import ch.dunes.workflow.engine.mbean.WorkflowEngine;

import com.vmware.o11n.model.support.WorkflowExecutionSecurityContext;
import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.security.util.TokenHelper;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The scheduled workflows (tasks), kept in memory, and their runs: the server's scheduler calls
 * {@link #runDueTasks()}, which starts the workflow of each pending task whose execution date has
 * come, as the task's running user with its parameters. A recurrent task then waits for its next
 * date; a task with none is finished. The clients get copies of the tasks without their password
 * ({@link Task#BLANK_PASSWORD}); a task updated with that mask keeps its password.
 */
public class TaskStore {

	private static final Logger log = LoggerFactory.getLogger(TaskStore.class);

	private final VSOFactoryStore m_store;
	private final VcoSecurityService m_security;

	private final Map<String, Task> m_tasks = new ConcurrentHashMap<String, Task>();

	/**
	 * @param store
	 *            the store of the runs, which records the task of each run
	 */
	public TaskStore(VSOFactoryStore store, VcoSecurityService security) {
		m_store = store;
		m_security = security;
	}

	/**
	 * The task gets an id of its own; a task of no state is pending.
	 */
	public synchronized Task insertTask(Task task) {
		Task stored = (Task) SerializationUtils.clone(task);
		stored.setId(UUID.randomUUID().toString(), true);
		if (stored.getState() == Task.STATE_UNKNOWN) {
			stored.setState(Task.STATE_PENDING);
		}
		m_tasks.put(stored.getId(), stored);
		return shown(stored);
	}

	public synchronized void updateTask(Task task) throws DunesServerException {
		Task stored = (Task) SerializationUtils.clone(task);
		if (Task.BLANK_PASSWORD.equals(stored.getRunningPassword())) {
			stored.setRunningPassword(stored(task).getRunningPassword());
		}
		m_tasks.put(stored(task).getId(), stored);
	}

	/**
	 * The task never runs again.
	 */
	public synchronized void deleteTask(Task task) throws DunesServerException {
		m_tasks.remove(stored(task).getId());
	}

	/**
	 * A suspended task does not run until it is resumed.
	 */
	public synchronized void suspendTask(Task task) throws DunesServerException {
		stored(task).setState(Task.STATE_SUSPENDED);
	}

	/**
	 * A resumed task is pending again: it runs at once when its date has passed.
	 */
	public synchronized void resumeTask(Task task) throws DunesServerException {
		Task stored = stored(task);
		if (stored.getState() == Task.STATE_SUSPENDED) {
			stored.setState(Task.STATE_PENDING);
		}
	}

	public Task getTaskForId(String id) {
		Task task = id == null ? null : m_tasks.get(id);
		return task == null ? null : shown(task);
	}

	public List<Task> getAllTasks() {
		List<Task> tasks = new ArrayList<Task>();
		for (Task task : m_tasks.values()) {
			tasks.add(shown(task));
		}
		return tasks;
	}

	/**
	 * @return the tasks of the workflow
	 */
	public List<Task> getTasks(Workflow workflow) {
		return VSOFactoryStore.filtered(getAllTasks(), task -> workflow.getId().equals(task.getWorkflowId()));
	}

	/**
	 * @param fromDate
	 *            none: from any date
	 * @param toDate
	 *            none: to any date
	 * @return the tasks whose execution date is between the dates
	 */
	public List<Task> getTasksFromDateToDate(Date fromDate, Date toDate) {
		return VSOFactoryStore.filtered(getAllTasks(), task -> {
			Date date = task.getExecutionDate();
			return date != null && (fromDate == null || !date.before(fromDate)) && (toDate == null || !date.after(toDate));
		});
	}

	/**
	 * @return the runs of the task
	 */
	public Collection<WorkflowToken> getWorkflowTokens(Task task) {
		return m_store.getWorkflowTokensForTaskId(task.getId());
	}

	public long getChildsCountForTask(Task task) {
		return getWorkflowTokens(task).size();
	}

	// ---------------------------------------------------------------- running

	/**
	 * Starts the workflow of each pending task whose date has come.
	 */
	public synchronized void runDueTasks() {
		Date now = new Date();
		for (Task task : m_tasks.values()) {
			if (task.getState() == Task.STATE_PENDING && task.getExecutionDate() != null && !task.getExecutionDate().after(now)) {
				run(task);
			}
		}
	}

	/**
	 * Runs the task's workflow through the engine, the run recording the task; then sets the
	 * task's next date, or finishes it when it has none. A task whose user is refused or whose
	 * workflow can't start is in error.
	 */
	private void run(Task task) {
		task.setState(Task.STATE_RUNNING);
		try {
			IVcoUserToken user = TokenHelper.userTokenFrom(task.getRunningUserName(), task.getRunningPassword(), m_security);
			if (user == null) {
				throw new DunesServerException("User '" + task.getRunningUserName() + "' is refused");
			}
			Bootstrap.getBean(WorkflowEngine.class).executeNewWorkflowFromTask(task.getWorkflowId(), task.getParameters(),
					new WorkflowExecutionSecurityContext(user, user.getSessionId(), null), task.getId());
			task.setLastExecutionDate(new Date());
			Date next = TaskHelper.getNextExecutionDateFromNow(task);
			if (next == null) {
				task.setState(Task.STATE_FINISHED);
			} else {
				task.setExecutionDate(next);
				task.setState(Task.STATE_PENDING);
			}
		} catch (Exception e) {
			log.error("The task '" + task.getName() + "' (" + task.getId() + ") can't run its workflow", e);
			task.setState(Task.STATE_ERROR);
		}
	}

	// ----------------------------------------------------------------

	private Task stored(Task task) throws DunesServerException {
		Task stored = task.getId() == null ? null : m_tasks.get(task.getId());
		if (stored == null) {
			throw new DunesServerException("No task of id '" + task.getId() + "'");
		}
		return stored;
	}

	/**
	 * @return a copy of the task without its password
	 */
	private static Task shown(Task task) {
		Task copy = (Task) SerializationUtils.clone(task);
		copy.setRunningPassword(Task.BLANK_PASSWORD);
		return copy;
	}
}
