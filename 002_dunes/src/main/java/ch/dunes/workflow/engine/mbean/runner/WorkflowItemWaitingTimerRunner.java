/*
 * Puts a waiting-timer item into a waiting state by reading its bound date input and scheduling a
 * timer for the token at that instant. findTimer converts the bound attribute to a Date and
 * returns its epoch milliseconds, or -1 on any failure. execute schedules only positive values and
 * sets the status to 'waiting-signal'. Otherwise, or when scheduling throws, it sets the exception
 * transition.
 */
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.ExceptionContext;
import ch.dunes.model.workflow.TransitionType;
import ch.dunes.model.workflow.WorkflowItemWaitingTimer;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.workflow.engine.mbean.AttributesConverterHelper;
import ch.dunes.workflow.engine.mbean.helper.ExecutionWorkflowTokenAttribute;
import ch.dunes.workflow.signal.mbean.IWorkflowSignalScheduler;

import java.util.Collection;
import java.util.Date;

public class WorkflowItemWaitingTimerRunner extends AbstractWorkflowItemWaitingRunner<WorkflowItemWaitingTimer> {
	
	public WorkflowItemWaitingTimerRunner(IVSOFactory workflowFactory,
			IWorkflowSignalScheduler workflowSignalScheduler) {
		super(workflowFactory, workflowSignalScheduler);

	}
	
	@Override
	public ActivityResult execute(ActivityContext context, WorkflowToken token, WorkflowItemWaitingTimer item, Collection<ExecutionWorkflowTokenAttribute> inputs, Collection<ExecutionWorkflowTokenAttribute> outputs)
	{
		ActivityResult result = new ActivityResult();
		// The token id is used only in findTimer's debug log.
		String tokenId= context.getHandler().getWorkflowTokenId();

		long timer = findTimer(item, inputs, context.getFactory(),tokenId);
		// A Date at or before the epoch gives 0 or less and is treated like a missing date. For
		// example, getTime() of 0 leads to the mandatory-parameter error, while 1000 is scheduled.
		if (timer > 0) {
			result.setActivityStatus("waiting-signal");
			try {
				
				// The value passed is an absolute time in epoch milliseconds, not a delay.
				this.workflowSignalScheduler.addTimer(token.getId(), timer);
			} catch (Exception ex) {
				this.log.warn("Unable to add timer to workflow signal scheduler (Reason : " + ex.getMessage() + ")");
				this.log.debug("Unable to add timer to workflow signal scheduler", ex);
				result.setException(ex, ExceptionContext.create(token, item));
				result.setResultTransition(TransitionType.exception);
			};
		}
		else {
			String msg = "Mandatory 'timer.date' parameter is not set or not a Date";
			
			result.setException(new RuntimeException(msg), ExceptionContext.create(token, item));
			result.setResultTransition(TransitionType.exception);
		}
		
		return result;
	}
	
	/**
	 * The result stays -1 unless every step succeeds: the binding has a local name, is not
	 * explicitly unbound, matches an input attribute, and converts to a Date. Each failing step
	 * logs a warning, except a null converted value, which returns -1 silently.
	 */
	private long findTimer(WorkflowItemWaitingTimer wfTimer, Collection<ExecutionWorkflowTokenAttribute> inputs, IVSOFactoryClient factory,String tokenId)
	{
		long timer = -1;
		BindingElement be = wfTimer.getTimerDateBindingElement();
		if (be != null) {
			String expName = be.getLocalName();
			if (expName != null) {
				if (!be.isExplicitlyNotBound()) {
					WorkflowTokenAttribute attr = this.findAttribute(expName, inputs);
					if (null != attr) {
						try {
							// The bound attribute value is converted and expected to be a Date
							Object convertedObj = AttributesConverterHelper.convertAttributeValueToObject(attr.getValue(), attr.getType(), factory); 
							if (convertedObj!= null) {
								if (convertedObj instanceof Date) {
									timer = ((Date)convertedObj).getTime();
									   log.debug("Timer date for token ["+tokenId+"],is:["+convertedObj+"]");
								}
								else
									this.log.warn("'timer.date' is not a Date (" + convertedObj.getClass().getName() + ")");
							}
						} catch (ConvertorException ex) {
							this.log.warn("Unable to convert 'timer.date'", ex);
						}
					}
					else
						this.log.warn("Unable to find source attribute for export name : '" + expName + "'");
				}
				else
					this.log.warn("Unable to find source attribute because the export name is null");
			}
			else
				this.log.warn("Unable to find source attribute because the export name is null");
		}
		else
			this.log.warn("'timer.date' is not set");
		
		return timer;
	}
}
