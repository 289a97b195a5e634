/*
 * Archive of scheduled timers keyed by token id: timers are added when scheduled and removed when
 * they fire or are cancelled.
 */
package ch.dunes.workflow.signal.mbean.store;

import ch.dunes.workflow.signal.timer.SchedulableTimer;

import java.util.List;

public interface ITimersStore {

    public void addTimerToArchive(SchedulableTimer timer);

    public void removeTimerFromArchive(String wfTokenId);

    public List<SchedulableTimer> getAllArchivedTimers();

    public void restoreTimers();

}
