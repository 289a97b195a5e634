/*
 * Maps workflow item classes to the runner that executes them. The map starts empty, so
 * initializeRunners must run before runnerFor returns anything. It registers thirteen entries. The
 * three condition classes each get their own WorkflowItemConditionRunner, and both input classes
 * each get their own WorkflowItemInputRunner. runnerFor looks up the exact class and falls back
 * one level for anonymous subclasses. shutdown terminates every registered runner that implements
 * ITerminate.
 */
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemCondition;
import ch.dunes.model.workflow.WorkflowItemCustomCondition;
import ch.dunes.model.workflow.WorkflowItemDecisionActivity;
import ch.dunes.model.workflow.WorkflowItemForeach;
import ch.dunes.model.workflow.WorkflowItemGenericCondition;
import ch.dunes.model.workflow.WorkflowItemInput;
import ch.dunes.model.workflow.WorkflowItemLink;
import ch.dunes.model.workflow.WorkflowItemSubElements;
import ch.dunes.model.workflow.WorkflowItemSwitch;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.model.workflow.WorkflowItemWaitingEvent;
import ch.dunes.model.workflow.WorkflowItemWaitingTimer;
import ch.dunes.util.ITerminate;
import ch.dunes.workflow.engine.mbean.helper.ErrorWorkflowInput;
import ch.dunes.workflow.signal.mbean.IWorkflowSignalScheduler;

import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.security.session.SessionKeyFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityRunnerRegistry {

	private static final Logger LOGGER = LoggerFactory.getLogger(ActivityRunnerRegistry.class);

	/**
	 * Keyed by exact Class. A named subclass of a registered type finds no entry, because only
	 * anonymous classes get the superclass fallback.
	 */
	private final Map<Class<? extends WorkflowItem>, AbstractWorkflowItemRunner<? extends WorkflowItem>> runners = new HashMap<Class<? extends WorkflowItem>, AbstractWorkflowItemRunner<? extends WorkflowItem>>();

	/**
	 * Calling this again replaces every entry with new runner instances.
	 */
	public void initializeRunners(IVSOFactory workflowFactory, VcoSecurityService securityService, IWorkflowSignalScheduler workflowSignalScheduler, SessionKeyFactory sessionKeyFactory) {

		runners.put(WorkflowItemCondition.class, new WorkflowItemConditionRunner(workflowFactory));
		runners.put(WorkflowItemGenericCondition.class, new WorkflowItemConditionRunner(workflowFactory));
		runners.put(WorkflowItemCustomCondition.class, new WorkflowItemConditionRunner(workflowFactory));
		runners.put(WorkflowItemDecisionActivity.class, new WorkflowItemDecisionActivityRunner(workflowFactory));
		runners.put(WorkflowItemSwitch.class, new WorkflowItemSwitchRunner(workflowFactory));
		runners.put(WorkflowItemTask.class, new WorkflowItemTaskRunner(workflowFactory));
		runners.put(WorkflowItemForeach.class, new WorkflowItemForeachRunner(workflowFactory));
		runners.put(WorkflowItemLink.class, new WorkflowItemLinkRunner(workflowFactory));
		// Sub-element items also need the security service and session key factory. The waiting
		// and input runners instead take the signal scheduler.
		runners.put(WorkflowItemSubElements.class, new WorkflowItemSubElementsRunner(workflowFactory, securityService, sessionKeyFactory));
		runners.put(WorkflowItemWaitingEvent.class, new WorkflowItemWaitingEventRunner(workflowFactory, workflowSignalScheduler));
		runners.put(WorkflowItemWaitingTimer.class, new WorkflowItemWaitingTimerRunner(workflowFactory, workflowSignalScheduler));
		runners.put(WorkflowItemInput.class, new WorkflowItemInputRunner(workflowFactory, workflowSignalScheduler));
		runners.put(ErrorWorkflowInput.class, new WorkflowItemInputRunner(workflowFactory, workflowSignalScheduler));
	}

	@SuppressWarnings("unchecked")
	public <T extends WorkflowItem> AbstractWorkflowItemRunner<T> runnerFor(Class<T> itemType) {

		// The unchecked cast holds because every put pairs a class with a runner for that same
		// item type.
		AbstractWorkflowItemRunner<T> runner = (AbstractWorkflowItemRunner<T>) runners.get(itemType);

		if (runner != null) {
			return runner;
		}

		// anonymous subclasses fall back to the runner registered for their parent type
		if (itemType.isAnonymousClass()) {
			// For example, an anonymous subclass of WorkflowItemTask resolves to the task runner.
			// Only the direct superclass is tried, and null comes back if it is not registered
			// either.
			Class<? super T> parentClass = itemType.getSuperclass();
			return (AbstractWorkflowItemRunner<T>) runners.get(parentClass);
		}
		// A class that is neither registered nor anonymous gets no runner.
		return null;
	}

	public void shutdown() {
		Collection<AbstractWorkflowItemRunner<? extends WorkflowItem>> instances = runners.values();
		for (AbstractWorkflowItemRunner<? extends WorkflowItem> runner : instances) {
			// A runner whose terminate throws is logged at warn, and the loop continues so the
			// remaining runners are still terminated.
			if (runner instanceof ITerminate) {
				try {
					((ITerminate) runner).terminate();
				} catch (Exception e) {
					LOGGER.warn("Can't terminate runner of type: [" + runner.getClass() + "]", e);
				}
			}
		}
	}
}
