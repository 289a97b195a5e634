/*
 * A one-shot result holder that lets one thread hand a value or an exception to threads blocked
 * waiting for it. One ReentrantLock guards the completion flag, the result and the fault. set or
 * setException stores the outcome, marks completion and wakes every waiter on the condition, and
 * both get variants loop on that condition until the flag is true. cancel always refuses, so only
 * a set call can complete it.
 */
package com.vmware.o11n.plugin.vcocli.comm;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class BlockingFuture<T> implements Future<T> {
    private Lock _lock = new ReentrantLock();
    private Condition _set = _lock.newCondition();

    /**
     * Checked by the waiting loops, so waiters that arrive after completion return at once and
     * spurious wakeups go back to waiting; it is written only while the lock is held.
     */
    boolean _completed = false;
    private T _result;
    private Exception _fault;

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    public void set() {
        set(null);
    }

    /**
     * Calling this again overwrites the stored value and signals again; it does not reject a
     * second completion.
     */
    public void set(T ret) {
        _lock.lock();
        try {
            _result = ret;
            _completed = true;
            _set.signalAll();
        } finally {
            _lock.unlock();
        }
    }

    public void setException(Exception fault) {
        _lock.lock();
        try {
            _fault = fault;
            _completed = true;
            _set.signalAll();
        } finally {
            _lock.unlock();
        }
    }

    @Override
    public T  get() throws ExecutionException, InterruptedException {
        _lock.lock();
        try {
            while (!_completed) {
                _set.await();
            }
            // A non-null result wins over a stored fault; a null result with no fault, as left by
            // set(), returns null.
            if (_result != null) {
                return _result;
            } else if (_fault != null) {
                throw new ExecutionException(_fault);
            } else {
                // just returning void
                return null;
            }
        } finally {
            _lock.unlock();
        }
    }

    public T get(long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        _lock.lock();
        try {
            while (!_completed) {
                // await returns false only when the timeout elapsed without a signal; after a
                // wakeup that leaves the flag unset, the next pass waits the full timeout again.
                boolean signalled = _set.await(timeout, unit);
                if (!signalled) {
                    throw new TimeoutException();
                }
                assert _completed;
            }
            if (_result != null) {
                return _result;
            } else if (_fault != null) {
                throw new ExecutionException(_fault);
            } else {
                // just returning void
                return null;
            }
        } finally {
            _lock.unlock();
        }
    }

    public boolean isDone() {
        _lock.lock();
        try {
            return _completed;
        } finally {
            _lock.unlock();
        }
    }
}
