/*
 * Writes workflow lifecycle events for a single token to the logging service, which is looked up
 * through Bootstrap in the constructor. Each event is tagged with the token's URI, the user name
 * and the first id of the token's execution stack. One entry point derives severity from the
 * action text and the other takes it from the caller. Both are synchronized on the instance. Any
 * exception from building or inserting the event is reduced to a warning.
 */
package ch.dunes.workflow.engine.mbean.helper;

import ch.dunes.model.URIGenerator;
import ch.dunes.model.workflow.IdStack;
import ch.dunes.model.workflow.WorkflowToken;

import com.vmware.o11n.service.logging.ILoggingService;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowLogger {

    // First level ones
    public static final transient String ACTION_STARTED = "Workflow has started";
    public static final transient String ACTION_COMPLETED = "Workflow is completed";
    public static final transient String ACTION_FAILED = "Workflow has failed";
    public static final transient String ACTION_CANCELING = "Workflow is canceling";
    public static final transient String ACTION_CANCELED = "Workflow is canceled";
    public static final transient String ACTION_RESUMED = "Workflow is resumed";
    public static final transient String ACTION_WAITING = "Workflow is waiting on user input";

    // User input answered
    public static final transient String ACTION_WAITING_DONE = "Workflow input has been answered";

    // Business status changed
    public static final transient String ACTION_BUSINESS_STATE_CHANGED = "Business status has changed";

    public static final transient String ACTION_PAUSED = "Workflow is paused";

    private Logger log = LoggerFactory.getLogger(WorkflowLogger.class.getName());

    private ILoggingService loggingService;

    private WorkflowToken workflowToken;

    private String userName;

    public WorkflowLogger(WorkflowToken aToken, String anUserName) {
        workflowToken = aToken;
        userName = anUserName;

        loggingService = Bootstrap.getBean(ILoggingService.class);
    }

    public synchronized void logWorkflowAction(String action, String longDescription) {
        String shortDesc = action;
        // If longDescription is null, both texts fall back to the action, e.g. "Workflow has
        // failed" for both.
        String longDesc = shortDesc;
        if (longDescription != null)
            longDesc = longDescription;

        // severity: 2 for failure, 1 for cancellation, 0 otherwise
        int severityInfo = 0;

        // This runs before the try, so a null action throws NullPointerException instead of being
        // swallowed. For example, ACTION_CANCELING gives 1 and ACTION_RESUMED gives 0.
        if (action.equals(ACTION_FAILED))
            severityInfo = 2;
        else if (action.equals(ACTION_CANCELING) || action.equals(ACTION_CANCELED))
            severityInfo = 1;

        // URI generation and the execution-stack lookup sit inside the try, so a failure there
        // also only produces a warning.
        try {
            loggingService.insertLogEvent(severityInfo, shortDesc, longDesc,
                    URIGenerator.toUri(workflowToken).toString(), userName, new IdStack(
                    workflowToken.getWfExecutionStack()).getFirstStackId());
        } catch (Exception ex) {
            log.warn("Unable to log action '" + action + "' for a workflow token", ex);
        }
    }

    /**
     * The action text is not inspected here, so ACTION_FAILED passed with severity 0 is stored at
     * 0.
     */
    public synchronized void logWorkflowAction(int severity, String action, String longDescription) {
        String shortDesc = action;
        String longDesc = shortDesc;
        if (longDescription != null)
            longDesc = longDescription;

        try {
            loggingService.insertLogEvent(severity, shortDesc, longDesc,
                    URIGenerator.toUri(workflowToken).toString(), userName, new IdStack(
                    workflowToken.getWfExecutionStack()).getFirstStackId());
        } catch (Exception ex) {
            log.warn("Unable to log action '" + action + "' for a workflow token", ex);
        }
    }

}
