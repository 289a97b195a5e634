/*
 * Holds the schedule items of one policy and, on each periodic round, asks each item whether it is
 * due and runs its OnExecute event as a script or a workflow. startWithPolicy() loads the items
 * and fires OnInit for each before the thread starts. stop() fires OnExit for each and clears the
 * list before the thread stops. The list is shared with the periodic thread, so every access holds
 * its monitor.
 */
package ch.dunes.scripting.server.sched;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.connection.ISharedFactoryCenter;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemSchedule;
import ch.dunes.scripting.event.PolicyEventSchedule;
import ch.dunes.scripting.handler.util.EventExecutionHelper;
import ch.dunes.scripting.handler.util.PolicyEventConsumer;
import ch.dunes.vso.sdk.api.IUserToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The scheduler is responsible for executing events scheduled
 */
public class Scheduler extends PeriodicRunnable {
	private long m_timer = 1000;
	private final ArrayList<PolicyItemSchedule> m_items = new ArrayList<PolicyItemSchedule>();
	private final SchedulerAdapter m_adapter;
	private final ISharedFactoryCenter m_factoryCenter;
	protected Logger log = LoggerFactory.getLogger(getClass());

	public Scheduler(ISharedFactoryCenter factoryCenter, SchedulerAdapter adapter, long timer) {
		this.m_timer = timer;
		this.m_adapter = adapter;
		this.m_factoryCenter = factoryCenter;
	}

	public void startWithPolicy(Policy pol) {
		log.debug("++Starting policy scheduler");
		synchronized (m_items) {
			m_items.clear();
			Collection itemes = pol.getPolicyItems();
			for (Iterator iter = itemes.iterator(); iter.hasNext();) {
				PolicyItem item = (PolicyItem) iter.next();
				if (item instanceof PolicyItemSchedule) {
					log.debug("ADD scheduled item in policy : '" + pol.getName() + "' with tag : " + item.getTag());
					// OnInit runs while the lock is held and before the item joins the list; an
					// item with no OnInit handler is still added.
					executeEvent((PolicyItemSchedule)item, "OnInit");
					m_items.add((PolicyItemSchedule) item);
				}
			}
		}
		// The parent's start() is called directly because the override below throws.
		super.start();
	}

	/**
	 * Start scheduler with empty policy. Use startWithPolicy() instead
	 */
	public void start() {
		throw new UnsupportedOperationException("use : startWithPolicy()");
	}

	public void stop() {
		synchronized (m_items) {
			for (Iterator iter = m_items.iterator(); iter.hasNext();) {
				PolicyItemSchedule item = (PolicyItemSchedule) iter.next();
				// Each OnExit failure is logged on its own, so the remaining items still get their
				// OnExit.
				try {
					log.debug("REMOVE scheduled item with tag : " + item.getTag());
					executeEvent(item, "OnExit");
				} catch (Exception e) {
					log.error("Error while stopping a scheduler: " + e.getClass() + " " + e.getMessage());
					log.debug(e.getMessage(), e);
				}
			}
			m_items.clear();
		}
		super.stop();
	}

	protected void execute() {
		// skip this round if the thread has been interrupted
		if (Thread.interrupted()) {
			return;
		}
		synchronized (m_items) {
			for (Iterator iter = m_items.iterator(); iter.hasNext();) {
				PolicyItemSchedule schedItem = (PolicyItemSchedule) iter.next();
				int ret = schedItem.tryExecute();

				// On -1 the event fires and the item is then removed through the iterator, which
				// avoids a ConcurrentModificationException. On 1 it fires and the item stays, and
				// any other value leaves the item alone this round.
				if (ret == -1) {
					executeEvent(schedItem, "OnExecute");
					iter.remove();
				} else if (ret == 1) {
					executeEvent(schedItem, "OnExecute");
				}
			}
		}
	}

	private void executeEvent(PolicyItemSchedule schedItem, String name) {
		PolicyEventDescriptor event = schedItem.getEventForName(name);
		if (event != null) {
			PolicyEventSchedule jsevent = new PolicyEventSchedule();
			jsevent.source = schedItem.getPolicyGeneric();
			jsevent.nextExecTime = schedItem.getNextExecutionTime();
			jsevent.lastExecTime = schedItem.getLastExecutionTime();
			IVSOFactoryClient factory = m_adapter.getSchedulerFactory();
			IUserToken token = factory.getToken();
			PolicyEventConsumer consumer = new PolicyEventConsumer(m_factoryCenter, token, event);
			Policy policy = consumer.getPolicy();
			// A policy that no longer exists yields null, and the event is dropped with a warning.
			if (policy == null) {
				log.warn("Aborting execution of " + name +"("+jsevent+"): policy " + consumer.getPolicyId() + " is no longer existing.");
				return;
			}
			try {
				if (event.isUsingWorkflow()) {
					EventExecutionHelper.executeAsWorkflow(jsevent, consumer);
				} else {
					EventExecutionHelper.executeAsScript(jsevent, consumer);
				}
			} catch (InterruptedException e) {
				log.debug("Script interupted !");
			} catch (Exception e) {
				log.error("Error executing event: " + name + ", " + e.getMessage() );
				log.debug(e.getMessage(), e);
			}

		}
	}
	
	protected int getSleepTime() {
		return (int) m_timer;
	}

	protected String getName() {
		return m_adapter.getSchedulerName();
	}
}
