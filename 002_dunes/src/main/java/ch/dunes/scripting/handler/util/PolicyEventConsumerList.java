/*
 * Keeps policy event consumers ordered by descending priority and dispatches each event to them on
 * its own new thread. add and addAll re-sort the shared Vector using this object as the
 * Comparator. executeEvent waits until no other dispatch is running, claims the executing flag and
 * starts a thread that runs _executeEvent. That method walks a snapshot of the consumers, filters
 * gauge consumers by their value range and hands each one to EventExecutionHelper as a workflow or
 * a script. The flag is cleared in a finally block, which releases the next waiting caller.
 */
package ch.dunes.scripting.handler.util;

import ch.dunes.log.IgnoredException;
import ch.dunes.scripting.event.PolicyEvent;
import ch.dunes.scripting.event.PolicyEventGauge;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This list is a Vector backed collection which is responsible
 * to execute PolicyEvent each PolicyEventConsumer linked
 * to that event. It has a sort capability based on priority
 * defined in consumer.
 * Each execution of an event is done in a different Thread (one
 * and unique)
 */
public class PolicyEventConsumerList implements Collection, Comparator
{

    /**
     * Backing store; getEventConsumer and sortElements also lock the Vector's own monitor
     * explicitly.
     */
    private final Vector<PolicyEventConsumer> elements = new Vector<>();

    private boolean abort = false;

    /**
     * Volatile because the caller's thread sets it, the worker thread clears it, and the wait loop
     * in executeEvent polls it.
     */
    private volatile boolean executing = false;

    /**
     * Serializes callers of executeEvent so that only one of them can see executing as false and
     * claim it.
     */
    private final Object executionLock = new Object();

    protected Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public int size()
    {
        return elements.size();
    }

    @Override
    public void clear()
    {
        elements.clear();
    }

    @Override
    public boolean isEmpty()
    {
        return elements.isEmpty();
    }

    @Override
    public Object[] toArray()
    {
        return elements.toArray();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized boolean add(Object o)
    {
        // Objects that are not consumers are refused with false rather than an exception.
        if (o instanceof PolicyEventConsumer) {
            PolicyEventConsumer pec = (PolicyEventConsumer) o;

            // check for same PolicyEventConsumer already added
            PolicyEventConsumer already = getEventConsumer(pec.getPolicyId(), pec
                    .getTag());
            // A consumer counts as a duplicate when an existing one matches its policy id and tag;
            // the duplicate is logged and not added.
            if (already != null) {
                log.error("Event consumer already added :" + pec);
                return false;
            }
            elements.add(pec);
            // The list is re-sorted after each insertion so that iteration always follows priority
            // order.
            sortElements();
            return true;
        } else
            return false;
    }

    public PolicyEventConsumer getEventConsumer(String policyId, String tag)
    {
        PolicyEventConsumer result = null;
        // Linear scan that returns the first consumer whose match accepts the id and tag, or null;
        // holding the Vector monitor keeps a concurrent sort from reordering it mid-scan.
        synchronized (elements) {
            Iterator iter = elements.iterator();
            while (iter.hasNext()) {
                PolicyEventConsumer pec = (PolicyEventConsumer) iter.next();
                if (pec.match(policyId, tag)) {
                    result = pec;
                    break;
                }
            }
            return result;
        }
    }

    @Override
    public boolean contains(Object o)
    {
        return elements.contains(o);
    }

    @Override
    public boolean remove(Object o)
    {
        return elements.remove(o);
    }

    @Override
    public synchronized boolean addAll(Collection c)
    {
        boolean result = elements.addAll(c);
        // The whole list is re-sorted after the bulk append.
        sortElements();
        return result;
    }

    @Override
    public boolean containsAll(Collection c)
    {
        return elements.containsAll(c);
    }

    @Override
    public synchronized boolean removeAll(Collection c)
    {
        boolean result = elements.removeAll(c);
        return result;
    }

    @Override
    public boolean retainAll(Collection c)
    {
        return elements.retainAll(c);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized Iterator iterator()
    {
        // Iterates over a copy, so _executeEvent can walk the consumers while others are added or
        // removed without a ConcurrentModificationException.
        return new Vector<PolicyEventConsumer>(elements).iterator();
    }

    @Override
    public Object[] toArray(Object[] a)
    {
        return elements.toArray(a);
    }

    protected void sortElements()
    {
        synchronized (elements) {
            log.debug("Sorting list");
            // Collections.sort is stable, so consumers with equal priority keep their insertion
            // order.
            Collections.sort(elements, this);
        }
    }

    /**
     * Compares its two Policy Consumers for order. Returns a negative integer,
     * zero, or a positive integer as the first argument is less than, equal
     * to, or greater than the second.
     *
     * @param o1
     *            A PolicyEventConsumer object.
     * @param o2
     *            A PolicyEventConsumer object.
     * @return A negative integer, zero, or a positive integer as the first
     *         argument is less than, equal to, or greater than the second.
     */
    @Override
    public int compare(Object o1, Object o2)
    {
        PolicyEventConsumer pec1 = (PolicyEventConsumer) o1;

        PolicyEventConsumer pec2 = (PolicyEventConsumer) o2;
        // The order is reversed so higher priorities come first: compare(priority 5, priority 2)
        // gives 2 - 5 = -3, which places 5 ahead.
        int result = pec2.getPriority() - pec1.getPriority();
        return result;
    }

    public void executeEvent(final PolicyEvent event)
    {
        synchronized (executionLock) {
            // The sleep loop runs while holding executionLock, so other callers block on the lock
            // instead of polling; an interrupt drops the event without dispatching it.
            while (executing) {
                log
                        .debug("*********** Already executing another sequence... waiting");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    IgnoredException.ignore(e);
                    return;
                }
            }
            // The flag is claimed inside the lock, before the thread starts, so a second caller
            // cannot slip in between.
            executing = true;
        }
        Runnable run = new Runnable() {

            @Override
            public void run()
            {
                _executeEvent(event);
            }
        };
        Thread t = new Thread(run, "Script Execution list");
        t.start();
    }

    protected void _executeEvent(PolicyEvent mainEvent)
    {
        executing = true;
        try {
            log.debug("Start executing event management !");

            mainEvent.notifyStart();
            Iterator iterator = iterator();
            while (iterator.hasNext()) {
                PolicyEventConsumer consumer = (PolicyEventConsumer) iterator.next();
                // Once a consumer marks the event as consumed, every later consumer is skipped,
                // but the loop still runs to the end and logs each skip.
                if (mainEvent.isConsumed()) {
                    log.debug("(***)Event consumed by : " + mainEvent.getConsumer()
                            + " script not called");
                } else {
                    try {
                        // we can execute it
                        boolean executeIt = true;
                        if (consumer.isGaugeEvent()) {
                            // The cast assumes that an event reaching a gauge consumer is a
                            // PolicyEventGauge.
                            executeIt = isInRange(
                                    ((PolicyEventGauge) mainEvent).value, consumer);
                        }
                        if (executeIt) {
                            if (consumer.useWorklow()) {
                                EventExecutionHelper.executeAsWorkflow(mainEvent,
                                        consumer);
                            } else {
                                EventExecutionHelper.executeAsScript(mainEvent,
                                        consumer);
                            }
                        }
                    } catch (InterruptedException e) {
                        log.debug("Script interupted !");
                        // An interrupted consumer stops dispatch to the rest; the finally block
                        // still clears the flag.
                        break;
                    }
                }

            }
            log.debug("Stop executing event management !");
        } finally {
            // Clearing the flag lets a caller waiting in executeEvent proceed.
            executing = false;
        }
    }

    private boolean isInRange(double value, PolicyEventConsumer consumer)
    {
        // Both bounds are inclusive and a null bound means no limit: with min 10 and max 20, the
        // value 20 runs and 20.5 does not.
        if (consumer.getMaxValue() != null) {
            if (value > consumer.getMaxValue()) {
                return false;
            }
        }
        if (consumer.getMinValue() != null) {
            if (value < consumer.getMinValue()) {
                return false;
            }
        }
        return true;
    }
}
