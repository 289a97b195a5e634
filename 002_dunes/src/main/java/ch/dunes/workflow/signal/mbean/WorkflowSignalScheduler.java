/*
 * Routes workflow signals between their services and the messaging layer. Add and remove calls for
 * timers, watchers and user interactions are delegated to the timer service, the event handler and
 * the user-interaction service. The reached, answered and timeout callbacks each post a
 * WorkflowSignalMessage for the token through the publisher. Spring injects the publisher, event
 * handler and user-interaction service through setters, and afterPropertiesSet then builds the
 * timer service itself, so timer calls work only after that step. destroy stops the services in
 * turn.
 */
package ch.dunes.workflow.signal.mbean;

import ch.dunes.vso.sdk.api.PluginWatcher;
import ch.dunes.workflow.signal.event.IEventHandlerService;
import ch.dunes.workflow.signal.mbean.store.ITimersStore;
import ch.dunes.workflow.signal.mbean.store.NullTimersStore;
import ch.dunes.workflow.signal.timer.ITimerService;
import ch.dunes.workflow.signal.timer.SchedulableTimer;
import ch.dunes.workflow.signal.timer.TimerScheduler;
import ch.dunes.workflow.signal.userinteraction.IUserInteractionService;
import ch.dunes.workflow.signal.userinteraction.UserInteraction;

import com.vmware.o11n.messaging.workflow.WorkflowSignalMessagePublisher;
import com.vmware.o11n.messaging.workflow.jms.WorkflowSignalMessage;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class WorkflowSignalScheduler implements IWorkflowSignalScheduler, InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(WorkflowSignalScheduler.class);

    /**
     * Target of every callback message; a failed post is logged and the exception does not
     * propagate to the caller.
     */
    private WorkflowSignalMessagePublisher signalMessagePublisher;
    /**
     * Created in afterPropertiesSet rather than injected, so it is null before that call and again
     * after destroy.
     */
    private ITimerService timerScheduler;
    /**
     * Only ever assigned the NullTimersStore in afterPropertiesSet, so the archive calls below
     * have no effect.
     */
    private ITimersStore timersStore;
    private IEventHandlerService eventHandler;
    private IUserInteractionService userInteractionService;

    @Override
    public void addTimer(String wfTokenId, long timer) {
        // timer is an absolute epoch-millisecond instant, hence the Date conversion for the log
        // line.
        log.debug("Adding timer to the signal scheduler for token '" + wfTokenId + "' - " + new Date(timer));
        timerScheduler.addTimer(wfTokenId, timer);
    }

    @Override
    public boolean removeTimer(String wfTokenId) {
        log.debug("Removing timer from the signal scheduler for token '" + wfTokenId + "'");
        return timerScheduler.removeTimer(wfTokenId);
    }

    @Override
    public void timerReached(SchedulableTimer timer) {
        log.debug("Timer reached for token '" + timer.getWfTokenId() + "'");
        try {
            this.signalMessagePublisher.postMessage(WorkflowSignalMessage.timerMessage(timer.getWfTokenId()));
        } catch (Exception ex) {
            log.warn("Unable to send workflow 'timer wakeup' signal message", ex);
        } finally {
            // The archive entry is dropped whether or not the post succeeded, so a failed message
            // is not kept in the store.
            this.timersStore.removeTimerFromArchive(timer.getWfTokenId());
        }
    }

    @Override
    public void timerHasTimeout(SchedulableTimer timer) {
        log.debug("Timer has timeout for token '" + timer.getWfTokenId() + "'");
        try {
            // The extra true argument distinguishes this message from the one timerReached sends;
            // TimerScheduler.addTimer takes this path when the expiration is already in the past.
            this.signalMessagePublisher.postMessage(WorkflowSignalMessage.timerMessage(timer.getWfTokenId(), true));
        } catch (Exception ex) {
            log.warn("Unable to send workflow 'timer wakeup' signal in the past message", ex);
        } finally {
            this.timersStore.removeTimerFromArchive(timer.getWfTokenId());
        }
    }

    @Override
    public void addWatcher(PluginWatcher watcher) {
        // The guard skips building the string when debug is off; a timeout date of zero or less is
        // logged as -1 instead of a date.
        if (log.isDebugEnabled()) log.debug("Adding watcher to the signal scheduler for token '" + watcher.getId()
                + "' - with timeout " + (watcher.getTimeoutDate() > 0 ? new Date(watcher.getTimeoutDate()) : -1));
        eventHandler.addWatcher(watcher);
    }

    @Override
    public boolean removeWatcher(String watcherId) {
        log.debug("Removing watcher from the signal scheduler for token '" + watcherId + "'");
        return eventHandler.removeWatcher(watcherId);
    }

    @Override
    public void watcherConditionReached(String wfTokenId) {
        log.debug("Watcher condition reached for token '" + wfTokenId + "'");
        try {
            this.signalMessagePublisher.postMessage(WorkflowSignalMessage.watcherMessage(wfTokenId));
        } catch (Exception ex) {
            log.warn("Unable to send workflow 'watcher wakeup' signal message", ex);
        }
    }

    @Override
    public void watcherHasTimeout(String wfTokenId) {
        log.debug("Watcher has timeout for token '" + wfTokenId + "'");
        try {
            this.signalMessagePublisher.postMessage(WorkflowSignalMessage.watcherMessage(wfTokenId, true));
        } catch (Exception ex) {
            log.warn("Unable to send workflow 'watcher wakeup' signal in the past message", ex);
        }
    }

    @Override
    public void addUserInteraction(String tenantId, String principal, UserInteraction userInteraction) {
        log.debug("Adding UserInteraction to the signal scheduler for token '"
                + userInteraction.getWorkflowTokenId() + "' - with timeoutDate " + userInteraction.getTimeoutDate());
        userInteractionService.addUserInteraction(tenantId, principal, userInteraction);
    }

    @Override
    public void resumeUserInteraction(String tenantId, String principal, UserInteraction userInteraction) {
        log.debug("Resuming UserInteraction to the signal scheduler for token '"
                + userInteraction.getWorkflowTokenId() + "' - with timeoutDate " + userInteraction.getTimeoutDate());
        userInteractionService.resumeUserInteraction(tenantId, principal, userInteraction);
    }

    @Override
    public boolean removeUserInteraction(String wfTokenId) {
        log.debug("Removing UserInteraction from the signal scheduler for token '" + wfTokenId + "'");
        return userInteractionService.removeUserInteraction(wfTokenId);
    }

    @Override
    public void userInteractionAnswered(String wfTokenId) {
        log.debug("UserInteraction answered for token '" + wfTokenId + "'");
        try {
            this.signalMessagePublisher.postMessage(WorkflowSignalMessage.inputMessage(wfTokenId));
        } catch (Exception ex) {
            // The warn line carries only the exception message; the full stack trace is logged at
            // debug level only.
            log.warn("Unable to send workflow 'UserInteraction wakeup' signal message" + " (Reason : " + ex.getMessage() + ")");
            log.debug("Unable to send workflow 'UserInteraction wakeup' signal message", ex);
        }
    }

    @Override
    public void userInteractionHasTimeout(String wfTokenId) {
        log.debug("UserInteraction has timeout for token '" + wfTokenId + "'");
        try {
            this.signalMessagePublisher.postMessage(WorkflowSignalMessage.inputMessage(wfTokenId, true));
        } catch (Exception ex) {
            log.warn("Unable to send workflow 'UserInteraction wakeup' signal in the past message" + " (Reason : " + ex.getMessage() + ")");
            log.debug("Unable to send workflow 'UserInteraction wakeup' signal in the past message", ex);
        }
    }

    @Override
    public void removeAnySignal(String id) {
        // The || chain stops at the first service that reports a removal, so when the id is a
        // pending timer, removeWatcher and removeUserInteraction are not called.
        boolean removed = removeTimer(id) || removeWatcher(id) || removeUserInteraction(id);
    }

    @Override
    public void destroy() throws Exception {
        // Each service is stopped only if it is set and is then cleared, so a second destroy call
        // does nothing; user interactions stop first and timers last.
        if (userInteractionService != null) {
            userInteractionService.stop();
            userInteractionService = null;
        }
        if (eventHandler != null) {
            eventHandler.stop();
            eventHandler = null;
        }
        if (timerScheduler != null) {
            timerScheduler.stop();
            timerScheduler = null;
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // timers are not archived: the store is a no-op
        timersStore = new NullTimersStore();

        // Passes this scheduler as the callback target, so due timers return through timerReached
        // and already-expired ones through timerHasTimeout.
        timerScheduler = new TimerScheduler(this, timersStore);
        timerScheduler.start();
    }

    public void setSignalMessagePublisher(WorkflowSignalMessagePublisher signalMessagePublisher) {
        this.signalMessagePublisher = signalMessagePublisher;
    }

    public void setUserInteractionService(IUserInteractionService userInteractionService) {
        this.userInteractionService = userInteractionService;
    }

    public void setEventHandler(IEventHandlerService eventHandler) {
        this.eventHandler = eventHandler;
    }
}
