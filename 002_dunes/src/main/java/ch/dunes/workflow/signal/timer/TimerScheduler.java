/*
 * Keeps pending workflow timers in a map keyed by token id and hands each one to a
 * RunnableScheduler, which runs it at its expiration so that it calls back the signal scheduler.
 * One lock on the map covers the map, the scheduler and the store, so add, remove, start and stop
 * do not interleave. Timers that are already expired on arrival skip scheduling and are reported
 * as timed out straight away.
 */
package ch.dunes.workflow.signal.timer;

import ch.dunes.mbean.util.scheduler.RunnableScheduler;
import ch.dunes.workflow.signal.mbean.IWorkflowSignalScheduler;
import ch.dunes.workflow.signal.mbean.store.ITimersStore;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimerScheduler implements ITimerService {

    private static final int MAX_TIMERS = 10;

    private static final Logger log = LoggerFactory.getLogger(TimerScheduler.class);

    private final RunnableScheduler<SchedulableTimer> scheduler;
    private final IWorkflowSignalScheduler signalScheduler;
    private final ITimersStore timersStore;

    /**
     * Lets removeTimer find the scheduled object by token id; it also serves as the lock for every
     * state change.
     */
    private final Map<String, SchedulableTimer> timersMap = new HashMap<String, SchedulableTimer>();

    public TimerScheduler(IWorkflowSignalScheduler signalScheduler, ITimersStore timersStore) {
        super();
        this.signalScheduler = signalScheduler;
        this.timersStore = timersStore;
        scheduler = new RunnableScheduler<SchedulableTimer>(MAX_TIMERS, 1);
    }

    @Override
    public void start() {
        synchronized (timersMap) {
            scheduler.start();
        }
    }

    @Override
    public void stop() {
        synchronized (timersMap) {
            // The map is cleared and every scheduled timer removed before the scheduler stops, so
            // no pending timer survives a stop.
            timersMap.clear();
            scheduler.removeAll();
            scheduler.stop();
        }
    }

    @Override
    public void addTimer(String wfTokenId, long timerExpiration) {

        SchedulableTimer timer = new SchedulableTimer(wfTokenId, timerExpiration, signalScheduler);

        long now = System.currentTimeMillis();
        // The comparison is strict: with now at 1000, an expiration of 999 goes to timerHasTimeout
        // on the caller's thread and is never stored, while 1000 is scheduled.
        if (now > timerExpiration) {
            if (log.isDebugEnabled()) log.debug("--------- Now is '" + now + "' ---- expiration is '" + new Date(timerExpiration) + "'");
            signalScheduler.timerHasTimeout(timer);
        } else {
            synchronized (timersMap) {
                // A duplicate token is only logged; put then replaces the mapped timer with the
                // new one.
                if (timersMap.containsKey(wfTokenId)) {
                    log.warn("Timer for token [" + wfTokenId + "] was duplicated");
                }
                timersMap.put(wfTokenId, timer);
                scheduler.add(timer);
                timersStore.addTimerToArchive(timer);
            }
            log.debug("Timer for token [" + wfTokenId + "] added" + " for [" + new Date(timerExpiration) + "]");
        }
    }

    @Override
    public boolean removeTimer(String wfTokenId) {
        synchronized (timersMap) {
            SchedulableTimer timer = timersMap.get(wfTokenId);
            // Returns false for unknown ids, including timers that had already expired when added,
            // because those were never stored.
            if (timer != null) {
                scheduler.remove(timer);
                timersMap.remove(wfTokenId);
                timersStore.removeTimerFromArchive(wfTokenId);
                if (log.isDebugEnabled()) log.debug("Timer for token [" + wfTokenId + "]" + " removed for ["
                        + new Date(timer.getNextRun()) + "]");
                return true;
            } else {
                return false;
            }
        }
    }

    public static void main(String[] args) {
        try {
            TimerScheduler daemon = new TimerScheduler(null, null);
            daemon.start();

            daemon.addTimer("1", new Date().getTime() + 2000);
            Thread.sleep(5 * 1000);
            daemon.stop();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
