/*
 * No-op archive: every method returns at once, and getAllArchivedTimers returns null rather than
 * an empty list, so callers must check for null.
 */
package ch.dunes.workflow.signal.mbean.store;

import ch.dunes.workflow.signal.timer.SchedulableTimer;

import java.util.List;

public class NullTimersStore implements ITimersStore {

    @Override
    public void addTimerToArchive(SchedulableTimer timer) {
        return;
    }

    @Override
    public void removeTimerFromArchive(String wfTokenId) {
        return;
    }

    @Override
    public List<SchedulableTimer> getAllArchivedTimers() {
        return null;
    }

    @Override
    public void restoreTimers() {
        return;
    }

}
