package ch.dunes.scripting.server.sched;

import ch.dunes.model.client.IVSOFactoryClient;

/**
 * Supplies the factory and the name used by the scheduler.
 */
public interface SchedulerAdapter {
	/**
	 * Its user token is the one used to run every scheduled event.
	 */
	public IVSOFactoryClient getSchedulerFactory();

	/**
	 * Used in the scheduler thread's name.
	 */
	public String getSchedulerName();
}
