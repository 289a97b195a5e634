/*
 * Workflow timer that carries its token id and expiration. When it runs, it hands itself to the
 * signal scheduler's timerReached callback, which posts the wakeup message.
 */
package ch.dunes.workflow.signal.timer;

import ch.dunes.mbean.util.scheduler.SchedulableRunnable;
import ch.dunes.workflow.signal.mbean.IWorkflowSignalScheduler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulableTimer extends SchedulableRunnable {

    private Logger log = LoggerFactory.getLogger(this.getClass().getName());

    private final String wfTokenId;
    private final IWorkflowSignalScheduler signalScheduler;

    public SchedulableTimer(String wfTokenId, long timer, IWorkflowSignalScheduler signalScheduler) {
        super();
        this.signalScheduler = signalScheduler;
        this.wfTokenId = wfTokenId;
        // The expiration is in epoch milliseconds, the same value TimerScheduler compares with
        // System.currentTimeMillis before scheduling.
        setNextRun(timer);
    }

    public String getWfTokenId() {
        return wfTokenId;
    }

    @Override
    public void doRun() {
        signalScheduler.timerReached(this);
    }
}
