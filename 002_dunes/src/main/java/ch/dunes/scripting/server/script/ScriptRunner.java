/*
 * Queues ScriptExecutionUnits and, once start() has launched the "Script runner" thread, polls the
 * queue and dispatches units in the order they were added. Each dispatched unit runs on a new
 * thread of its own. The executeAndWait variants instead run a unit on the caller's thread, with
 * the executing flag set around the run. executeAndStop drains the queue on the caller's thread
 * and then clears running. stop() only clears the flag, so the loop ends at its next check.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.scripting.event.PolicyEvent;
import ch.dunes.scripting.handler.util.PolicyEventConsumerList;

import com.vmware.o11n.service.logging.ILoggingService;

import java.util.Hashtable;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptRunner implements Runnable {

    /**
     * Nothing in this class sets it, so executeUnit always takes the new-thread path.
     */
    private static boolean MONO_THREAD_MODE = false;
    /**
     * Pending units in insertion order. executeLater fills it and nextScriptUnit takes from it.
     */
    private Vector m_stack = new Vector();
    /**
     * The runner thread. It is non-null while the loop is alive, which stops start() from creating
     * a second thread.
     */
    private volatile Thread m_thread = null;
    private volatile boolean running = false;
    /**
     * True only while an executeAndWait call is running on its caller's thread. Queued units never
     * set it.
     */
    private volatile boolean executing = false;
    private String m_lockingId = null;
    /**
     * Unique ids that executeUnit checks for a duplicate start. An id is removed when its unit's
     * thread finishes.
     */
    private Vector runningScriptIds = new Vector();
    protected Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Always grants the lock, so nextScriptUnit never skips a queued unit.
     */
    private synchronized boolean tryLock(String id) {
        // Locking is disabled
        return true;
    }

    private synchronized void unlock(String id) {
    }

    public void start() {
        if (m_thread == null) {
            m_thread = new Thread(this, "Script runner");
            m_thread.setPriority(Thread.NORM_PRIORITY);
            this.running = true;
            m_thread.start();
        }
    }

    /**
     * The loop notices the cleared flag after its current dispatch, or after a sleep of up to 235
     * ms, and then ends.
     */
    public void stop() {
        this.running = false;
    }

    private void executeUnit(final ScriptExecutionUnit unit) {
        if (MONO_THREAD_MODE) {
            try {
                unit.execute();
            } catch (Exception ex) {
                // Usually already logged by uncatched report method
                IgnoredException.ignore(ex);
            }
        } else {
            // This only warns, and the duplicate unit still starts.
            if (runningScriptIds.contains(unit.getUniqueId())) {
                this.log.warn("*** <Try to start an unit while another is already running> ***");
            }
            // Because each unit gets its own thread, units run at the same time and the runner
            // loop does not wait for them. An exception from execute is ignored, and the id is
            // still removed afterwards.
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    try {
                        unit.execute();
                    } catch (Exception ex) {
                        // Usually already logged by uncatched report method
                        IgnoredException.ignore(ex);
                    }
                    runningScriptIds.remove(unit.getUniqueId());
                }
            };
            String title = "Executing script : " + unit.getUnitInfo();
            Thread t = new Thread(run, title);
            t.start();
        }
    }

    @Override
    public void run() {
        // Enters a Rhino context for the runner thread itself. execute() enters its own context on
        // whichever thread runs it.
        Context.enter();
        while (this.running) {
            boolean sleep = true;
            if (this.hasNextScriptUnit()) {
                ScriptExecutionUnit unit = this.nextScriptUnit();
                if (unit != null) {
                    this.executeUnit(unit);
                    Thread.yield();
                    sleep = false;
                }
            }
            // Sleeps only when nothing was dispatched. A busy queue is drained back to back, while
            // an empty one is polled about four times a second.
            if (sleep) {
                try {
                    // To avoid busy waiting (or not enough 'busy')
                    Thread.sleep(235);
                } catch (InterruptedException interruptedexception) {
                    // An interrupt ends the loop just as stop() would.
                    this.running = false;
                }
            }
        }
        // Clearing m_thread in the finally block lets a later start() create a fresh runner
        // thread.
        try {
            if (m_thread != null) {
                m_thread.interrupt();
            }
        } finally {
            m_thread = null;
        }
        Context.exit();
    }

    public boolean isExecuting() {
        return executing;
    }

    /**
     * Runs on the caller's thread and returns only after the script has finished.
     */
    public void executeAndWait(ScriptExecutionUnit unit) {
        executing = true;
        unit.execute();
        executing = false;
    }

    public void executeAndWait(IVSOFactoryClient factory, ILoggingService loggingService, PolicyEventDescriptor event, Hashtable table, PolicyEvent jsevent) {
        executing = true;
        // Events that use a workflow are skipped: no unit is built or run, and the call returns at
        // once.
        if (!event.isUsingWorkflow()) {
            ScriptExecutionUnit unit = new ScriptExecutionUnit(factory, loggingService, event, table, jsevent);
            unit.execute();
        }
        executing = false;
    }

    private void startWorkflow(IVSOFactoryClient factory, PolicyEventDescriptor event, Hashtable table, PolicyEvent jsevent) {
        Logger log = LoggerFactory.getLogger(PolicyEventConsumerList.class);
        log.error("*************************\n"
                + "NOT YES IMPLEMENTED : _executeAsScript \n"
                + "*******************");
    }

    /**
     * Do the job in ... the same thread !
     */
    public void executeAndWait(IVSOFactoryClient factory, ILoggingService loggingService, String script, Hashtable table, String info) {
        executing = true;
        ScriptExecutionUnit unit = new ScriptExecutionUnit(factory, loggingService, script, table, info);
        unit.execute();
        executing = false;
    }

    public void executeLater(ScriptExecutionUnit unit) {
        m_stack.add(unit);
    }

    /**
     * Building the unit also reads the event's script and the factory user, so any failure there
     * reaches the caller before anything is queued.
     */
    public synchronized void executeLater(IVSOFactoryClient factory, ILoggingService loggingService, PolicyEventDescriptor event, Hashtable table, PolicyEvent jsevent) {
        ScriptExecutionUnit unit = new ScriptExecutionUnit(factory, loggingService, event, table, jsevent);
        m_stack.add(unit);
    }

    public synchronized void executeLater(IVSOFactoryClient factory, ILoggingService loggingService, String script, Hashtable table, String info) {
        ScriptExecutionUnit unit = new ScriptExecutionUnit(factory, loggingService, script, table, info);
        m_stack.add(unit);
    }

    public synchronized boolean hasNextScriptUnit() {
        return m_stack.size() > 0;
    }

    /**
     * Takes the head of the queue. When m_lockingId is null the head is removed and returned at
     * once; otherwise tryLock decides. Returns null when the queue is empty.
     */
    public synchronized ScriptExecutionUnit nextScriptUnit() {
        int pos = 0;
        while (m_stack.size() > 0) {
            ScriptExecutionUnit unit = (ScriptExecutionUnit) m_stack.get(pos);
            String id = m_lockingId;
            if (id == null) {
                m_stack.remove(unit);
                return unit;
            }
            if (this.tryLock(id)) {
                m_stack.remove(unit);
                return unit;
            }
            pos++;
        }
        return null;
    }

    /**
     * Runs every queued unit on the caller's thread in queue order, including units added while
     * the queue is draining, and then clears running. A failing unit is logged by its message
     * only, and the remaining units still run.
     */
    public void executeAndStop() {
        while (hasNextScriptUnit()) {
            ScriptExecutionUnit unit = this.nextScriptUnit();
            try {
                if (unit != null) {
                    unit.execute();
                }
            } catch (Exception ex) {
                log.error("Unit execut error on stop : " + ex);
            }
        }
        stop();
    }

    public boolean isRunning() {
        return this.running;
    }
}
