/*
 * Records a workflow item failure on a token and later returns the token to the element that
 * failed. handleException stamps a timeout date attribute onto the token's current attribute
 * stack, builds a standard input item from that stack as the pending next item, and stores the
 * exception message and context on the token. resumeAfterException removes those timeout
 * attributes, makes the element named by the stored ExceptionElementInfo the pending item and
 * clears the token's exception. resumeAfterRestart rebuilds the pending item from the token alone.
 * popNextWorkflowItem hands out the pending item once.
 */
package ch.dunes.workflow.engine.mbean.error;

import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.workflow.ExceptionContext;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.workflow.engine.mbean.helper.ErrorWorkflowInput;
import ch.dunes.workflow.engine.mbean.helper.ExceptionElementInfo;

import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

public class WorkflowExceptionHandler {

	private ExceptionElementInfo exceptionElementInfo;
	private WorkflowItem workflowInput;

	/**
	 * Read once per instance from a system property, so a non-numeric value makes construction
	 * throw NumberFormatException; the default of 86400 seconds is one day.
	 */
	private final int RESUME_FROM_FAILED_TIMEOUT_SECONDS = Integer.parseInt(System
			.getProperty("com.vmware.vco.engine.execute.resume-from-failed.timeout-sec", "86400")); // default: 24h

	/**
	 * @return the workflowInput
	 */
	public WorkflowItem popNextWorkflowItem() {
		// Handing out the item also clears it, so a second call returns null until handleException
		// or one of the resume methods sets a new one.
		WorkflowItem result = workflowInput;
		workflowInput = null;
		return result;
	}

	public void setExceptionElementInfo(ExceptionElementInfo exceptionElementInfo) {
		this.exceptionElementInfo = exceptionElementInfo;
	}

	/**
	 * @return the exceptionElementInfo
	 */
	public ExceptionElementInfo getExceptionElementInfo() {
		return this.exceptionElementInfo;
	}

	public void handleException(WorkflowToken token, String currentItemName, Throwable exception) {
		// The timeout attribute is added first, so the stack passed to createStandartWorkflowInput
		// already holds it.
		addErrorTimeoutAttribute(token);
		workflowInput = ErrorWorkflowInput.createStandartWorkflowInput(token.getCurrentAttributeStack(), true,
				currentItemName);
		/*
		 * exception.message can be null for some exceptions.
		 */
		String exceptionString = exception != null ? exception.getMessage() : null;
		token.setFailFromException(false);
		token.setException(exceptionString, ExceptionContext.create(token, currentItemName));
	}

	public void resumeAfterException(WorkflowToken token, Workflow workflow) {

		removeErrorTimeoutAttribute(token);

		// Requires setExceptionElementInfo to have been called beforehand with the name of an
		// element in this workflow; the dereferences below depend on both.
		WorkflowItem elementFromException = workflow.findItemWithName(this.exceptionElementInfo.getElement());
		workflowInput = elementFromException;

		token.setCurrentItemName(elementFromException.getName());
		token.setCurrentItemStackForDisplay(elementFromException.getName());
		token.setCurrentItemDisplayName(elementFromException.getDisplayName());
		token.setException(null, null);

		// Cleared so that any later resume needs a fresh setExceptionElementInfo call.
		this.exceptionElementInfo = null;
	}

	public void resumeAfterRestart(WorkflowToken token) {
		this.workflowInput = ErrorWorkflowInput.createStandartWorkflowInput(token.getCurrentAttributeStack(), true,
				token.getExceptionElementName());
	}

	private void addErrorTimeoutAttribute(WorkflowToken token) {
		Collection<WorkflowTokenAttribute> currentAttributes = token.getCurrentAttributeStack();

		try {
			// create a new "resume.fail.timeout.date" timestamp
			Calendar timeoutCalendar = Calendar.getInstance();
			// With the default value, a failure at 10:00 gets a timeout timestamp of 10:00 on the
			// following day.
			timeoutCalendar.add(Calendar.SECOND, RESUME_FROM_FAILED_TIMEOUT_SECONDS);

			StringBuffer buff = new StringBuffer();
			// The date is turned into text by the shared converter as type "Date", matching the
			// type given to the attribute below.
			TypeConverter.getSharedConverter().toString(buff, "Date", timeoutCalendar.getTime(),
					new ConvertorContext());
			String timeoutDateString = buff.toString();

			WorkflowTokenAttribute timeoutAttribute = new WorkflowTokenAttribute("resume.fail.timeout.date", "Date",
					timeoutDateString);
			currentAttributes.add(timeoutAttribute);
		} catch (Exception e) {
			// Any conversion or stack failure surfaces as an unchecked exception, so
			// handleException aborts before the exception fields are set on the token.
			throw new RuntimeException("Error...", e);
		}
	}

	/**
	 * removes any resume.fail.timeout.date attributes from the current attribute stack
	 * 
	 */
	private void removeErrorTimeoutAttribute(WorkflowToken token) {
		Collection<WorkflowTokenAttribute> currentAttributes = token.getCurrentAttributeStack();

		Iterator<WorkflowTokenAttribute> iterator = currentAttributes.iterator();

		// The loop keeps going after a match, so duplicate timeout attributes left by repeated
		// failures are all removed; Iterator.remove is what allows deletion during iteration.
		while (iterator.hasNext()) {
			WorkflowTokenAttribute attribute = iterator.next();
			if (attribute.name.equals("resume.fail.timeout.date")) {
				iterator.remove();
			}
		}
	}

}
