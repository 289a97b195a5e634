/*
 * Lifecycle and add/remove contract for timers, keyed by workflow token id.
 */
package ch.dunes.workflow.signal.timer;

public interface ITimerService {

    void addTimer(String wfTokenId, long timer);

    boolean removeTimer(String wfTokenId);

    void start();

    void stop();

}
