/*
 * Puts a waiting-event item into a waiting state by resolving its bound trigger input to a
 * PluginTrigger and registering a watcher for it with the signal scheduler. When registration
 * succeeds, execute marks the activity 'waiting-signal' and leaves the transition unset. A missing
 * trigger, a value of the wrong type, or a failed registration gives the exception transition
 * instead. findPluginTrigger does the lookup and conversion and reports every failure as null.
 */
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.ExceptionContext;
import ch.dunes.model.workflow.TransitionType;
import ch.dunes.model.workflow.WorkflowItemWaitingEvent;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.vso.sdk.api.PluginTrigger;
import ch.dunes.vso.sdk.api.PluginWatcher;
import ch.dunes.workflow.engine.mbean.AttributesConverterHelper;
import ch.dunes.workflow.engine.mbean.helper.ExecutionWorkflowTokenAttribute;
import ch.dunes.workflow.signal.mbean.IWorkflowSignalScheduler;

import java.util.Collection;

public class WorkflowItemWaitingEventRunner extends AbstractWorkflowItemWaitingRunner<WorkflowItemWaitingEvent> {

	public WorkflowItemWaitingEventRunner(IVSOFactory workflowFactory,
			IWorkflowSignalScheduler workflowSignalScheduler) {
		super(workflowFactory, workflowSignalScheduler);
	}

	@Override
	public ActivityResult execute(ActivityContext context, WorkflowToken token, WorkflowItemWaitingEvent item, Collection<ExecutionWorkflowTokenAttribute> inputs, Collection<ExecutionWorkflowTokenAttribute> outputs) {
		ActivityResult result = new ActivityResult();
		PluginTrigger trigger = findPluginTrigger( item, inputs, context.getFactory());
		if (trigger != null) {
			result.setActivityStatus("waiting-signal");
			try {
				// The watcher is given the token id as its own id.
				PluginWatcher watcher = new PluginWatcher(trigger);
				watcher.setId( token.getId() );
				this.workflowSignalScheduler.addWatcher(watcher);
			} catch (Exception ex) {
				this.log.warn("Unable to add watcher to workflow signal scheduler (Reason : " + ex.getMessage() + ")");
				this.log.debug("Unable to add watcher to workflow signal scheduler", ex);
				result.setException(ex, ExceptionContext.create(token, item));
				result.setResultTransition(TransitionType.exception);
			};
		}
		else {
			result.setException(new RuntimeException("Mandatory 'trigger.ref' parameter is not set or not a Watcher"), ExceptionContext.create(token, item));
			result.setResultTransition(TransitionType.exception);
		}
		return result;
	}
	
	/**
	 * Follows the item's watcher binding to an input attribute by its local name and converts that
	 * attribute's value through the factory. Null comes back without a log when the binding has no
	 * local name, is explicitly unbound, or no input matches the name. A value that is not a
	 * PluginTrigger, or a ConvertorException, is logged and also gives null.
	 */
	private PluginTrigger findPluginTrigger(WorkflowItemWaitingEvent wfItem, Collection<ExecutionWorkflowTokenAttribute> inputs, IVSOFactoryClient factory)
	{
		PluginTrigger trigger = null;
		BindingElement be = wfItem.getWatcherBindingElement();
		if (be != null) {
			String expName = be.getLocalName();
			if (expName != null) {
				if (!be.isExplicitlyNotBound()) {
					WorkflowTokenAttribute srcAtt = findAttribute(expName, inputs);
					if (srcAtt != null) {
						try {
							Object convertedObj = AttributesConverterHelper.convertAttributeValueToObject(srcAtt.getValue(), srcAtt.getType(), factory);
							if (convertedObj != null) {
								if (convertedObj instanceof PluginTrigger)
									trigger = (PluginTrigger) convertedObj;
								else
									this.log.warn("'trigger.ref' is not a Watcher (" + convertedObj.getClass().getName() + ")");
							}
						} catch (ConvertorException ex) {
							this.log.warn("Unable to convert 'trigger.ref'", ex);
						}
					}
				}
			}
		}
		else
			this.log.warn("'trigger.ref' is not set");
		
		return trigger;
	}
}
