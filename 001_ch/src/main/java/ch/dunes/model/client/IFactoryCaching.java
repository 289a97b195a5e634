/*
 * Declares a string-keyed cache of objects that is also a ReadWriteLock, so callers can take its
 * read or write lock directly.
 */
package ch.dunes.model.client;

import java.util.Collection;
import java.util.concurrent.locks.ReadWriteLock;

public interface IFactoryCaching<T> extends ReadWriteLock {

	public long size();
	public void put(final String oId, final T object);
	public void remove(final String oId);
	public T get(final String oId);
	public void clear();
	public Collection<T> values();
}
