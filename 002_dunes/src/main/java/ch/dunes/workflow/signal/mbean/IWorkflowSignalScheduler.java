/*
 * Contract for scheduling the three kinds of workflow signals, each keyed by a workflow token id:
 * timers, plugin watchers and user interactions. Each kind has add and remove calls, plus
 * callbacks for when the signal is reached or answered and for when it times out. In the shown
 * implementation, every callback publishes a wakeup message for the token.
 */
package ch.dunes.workflow.signal.mbean;

import ch.dunes.vso.sdk.api.PluginWatcher;
import ch.dunes.workflow.signal.timer.SchedulableTimer;
import ch.dunes.workflow.signal.userinteraction.UserInteraction;

public interface IWorkflowSignalScheduler {

    /**
     * In the shown implementation, timeout is an absolute instant in epoch milliseconds that is
     * compared against the current time, not a duration.
     */
    public void addTimer(String wfTokenId, long timeout);

    public boolean removeTimer(String wfTokenId);

    public void timerReached(SchedulableTimer timer);

    public void timerHasTimeout(SchedulableTimer timer);

    public void addWatcher(PluginWatcher watcher);

    public boolean removeWatcher(String wfTokenId);

    public void watcherConditionReached(String wfTokenId);

    public void watcherHasTimeout(String wfTokenId);

    public void addUserInteraction(String tenantId, String principal, UserInteraction userInteraction);

    public void resumeUserInteraction(String tenantId, String principal, UserInteraction userInteraction);

    public boolean removeUserInteraction(String wfTokenId);

    public void userInteractionAnswered(String wfTokenId);

    public void userInteractionHasTimeout(String wfTokenId);

    /**
     * Remove any signal (timer, watcher or UserInteraction) whose id is the specified one, if found
     */
    public void removeAnySignal(String id);

}
