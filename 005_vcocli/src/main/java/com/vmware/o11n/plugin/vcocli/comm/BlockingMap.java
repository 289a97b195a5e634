/*
 * Lets a consumer wait for a value under a key before or after a producer stores it, using one
 * BlockingFuture per key. Whichever of put or get comes first creates the future, so the order
 * between producer and consumer does not matter.
 */
package com.vmware.o11n.plugin.vcocli.comm;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.thrift.TBase;

/**
 * A map that blocks the caller on get until data is put for that key.
 */
public class BlockingMap<K, V> {

    /**
     * Entries stay here until remove is called, so a later get for the same key returns the stored
     * value immediately.
     */
    private ConcurrentHashMap<K, BlockingFuture<V>> map = new ConcurrentHashMap<>();

    public void put(K key, V value) {
        BlockingFuture<V> future = getFutureForKey(key);
        future.set(value);
    }

    /**
     * putIfAbsent keeps the first future when two threads race. Example: a consumer's get(k)
     * creates the future and blocks, and a later put(k, v) finds that same future and sets v on
     * it, which wakes the consumer.
     */
    private BlockingFuture<V> getFutureForKey(K key) {
        map.putIfAbsent(key, new BlockingFuture<V>());
        BlockingFuture<V> future = map.get(key);
        return future;
    }

    public V get(K key) throws InterruptedException {
        BlockingFuture<V> future = getFutureForKey(key);
        try {
            return future.get();
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }
    public V get(K key, long timeout, TimeUnit timeUnit) throws InterruptedException, TimeoutException {
        try {
            BlockingFuture<V> future = getFutureForKey(key);
            return future.get(timeout, timeUnit);

        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    public void remove(TBase<?, ?> request) {
        map.remove(request);

    }
}
