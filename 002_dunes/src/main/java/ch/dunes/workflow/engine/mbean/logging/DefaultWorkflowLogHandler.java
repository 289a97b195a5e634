/*
 * Turns workflow engine events into log records that are written in the background. postLogMessage
 * wraps the message in writer tasks. One task always goes to a single-threaded daemon executor for
 * the default logging service. A second goes to its own executor only when an event log service
 * was supplied. Each writer fills in missing descriptions from the action's defaults and picks a
 * severity through getSeverity. After shutdown both executors report shut down, so later posts are
 * skipped.
 */
package ch.dunes.workflow.engine.mbean.logging;

import com.vmware.o11n.service.logging.ILoggingService;
import com.vmware.o11n.service.support.LoggingUncaughtExceptionHandler;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DefaultWorkflowLogHandler implements WorkflowLogHandler {

	private ILoggingService defaulLogginService;
	private IWorkflowEventLogService workflowEventLogService;
	/**
	 * One worker thread with an unbounded queue, so log tasks run one at a time in the order they
	 * were submitted.
	 */
	private ThreadPoolExecutor defaultExecutor;
	private ThreadPoolExecutor workflowEventLogExecutor;

	public DefaultWorkflowLogHandler(ILoggingService loggingService, IWorkflowEventLogService workflowEventLogService) {
		super();
		this.defaulLogginService = loggingService;
		this.workflowEventLogService = workflowEventLogService;
		// A core and maximum size of 1 with an unbounded LinkedBlockingQueue means tasks never
		// spill to extra threads. The thread is a daemon, so it does not keep the JVM alive.
		this.defaultExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {

			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "Workflow Execution Notification Thread");
				thread.setUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler());
				thread.setDaemon(true);
				return thread;
			}
		});
		// With an unbounded queue, tasks are rejected only once the executor is shut down, and
		// DiscardOldestPolicy then silently drops them.
		this.defaultExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());

		// A null event log service leaves workflowEventLogExecutor null, and both postLogMessage
		// and shutdown check for that.
		if (workflowEventLogService != null) {
			this.workflowEventLogExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {

				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "Workflow Execution Notification Thread");
					thread.setUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler());
					thread.setDaemon(true);
					return thread;
				}
			});
			this.workflowEventLogExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());

		}

	}

	public void postLogMessage(final WorkflowEngineLogAction action, final String objectId, final WorkflowLogMessage message) {

		// A submit that races with shutdown after this check is rejected and discarded by the
		// policy set in the constructor.
		if (!defaultExecutor.isShutdown()) {
			// The message object is read when the task runs, not when it is posted.
			defaultExecutor.submit(new DefaultLogWriter(action, message));
		}

		if (workflowEventLogExecutor != null && !workflowEventLogExecutor.isShutdown()) {
			// objectId is passed through as the tokenId of the event record.
			workflowEventLogExecutor.submit(new WorkflowLogWriter(action, objectId, message));
		}

	}

	/**
	 * Runs on workflowEventLogExecutor and writes one event record for a token, with its tenant
	 * and user.
	 */
	private class WorkflowLogWriter implements Runnable {
		private final WorkflowEngineLogAction action;
		private final WorkflowLogMessage message;
		private final String tokenId;

		public WorkflowLogWriter(WorkflowEngineLogAction action, String tokenId, WorkflowLogMessage message) {
			super();
			this.action = action;
			this.message = message;
			this.tokenId = tokenId;
		}

		public void run() {

			String shortDescription = action.getShortDescription();
			if (message.getShortDescription() != null) {
				shortDescription = message.getShortDescription();
			}

			// The long text falls back to the resolved short text. For WorkflowExecutionStarted
			// with no texts set on the message, both are "Workflow has started".
			String longDescription = shortDescription;
			if (message.getLongDescription() != null) {
				longDescription = message.getLongDescription();
			}

			// Only the resolved long text is sent as the event text.
			workflowEventLogService.insertWorkflowExecutionEvent(getSeverity(action), longDescription, this.tokenId, message.getTenantId(), message.getUserName());

		}

	}

	private class DefaultLogWriter implements Runnable {
		private final WorkflowEngineLogAction action;
		private final WorkflowLogMessage message;

		public DefaultLogWriter(WorkflowEngineLogAction action, WorkflowLogMessage message) {
			super();
			this.action = action;
			this.message = message;
		}

		public void run() {
			String shortDescription = action.getShortDescription();
			if (message.getShortDescription() != null) {
				shortDescription = message.getShortDescription();
			}

			String longDescription = shortDescription;
			if (message.getLongDescription() != null) {
				longDescription = message.getLongDescription();
			}

			// Sends both resolved texts together with the message's token URI, user and workflow
			// id.
			defaulLogginService.insertLogEvent(getSeverity(action), shortDescription, longDescription, message.getTokenURI(), message.getUserName(), message.getWorkflowId());
		}

	}

	public void shutdown() {
		// shutdownNow interrupts the running writer and drops queued writers, so pending records
		// are not written.
		this.defaultExecutor.shutdownNow();

		if (workflowEventLogExecutor != null) {
			this.workflowEventLogExecutor.shutdownNow();
		}

	}

	/**
	 * Maps WorkflowExecutionFailed to 2, WorkflowExecutionCancelling and WorkflowExecutionCanceled
	 * to 1, and every other action to 0.
	 */
	private int getSeverity(WorkflowEngineLogAction action) {

		int severity = 0;

		if (action == WorkflowEngineLogAction.WorkflowExecutionFailed)
			severity = 2;

		else if (action == WorkflowEngineLogAction.WorkflowExecutionCancelling || action == WorkflowEngineLogAction.WorkflowExecutionCanceled)
			severity = 1;

		return severity;
	}
}
