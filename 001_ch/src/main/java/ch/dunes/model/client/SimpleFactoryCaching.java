/*
 * Implements the cache as a HashMap guarded by one non-fair reentrant read-write lock. put, remove
 * and clear take the write lock, while get and values take the read lock. readLock and writeLock
 * return this same lock, so callers can group several calls under it.
 */
package ch.dunes.model.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SimpleFactoryCaching<T> implements IFactoryCaching<T>{

	private final Map<String, T> map;
	private final ReadWriteLock rwLock ;
	
	public SimpleFactoryCaching()
	{
		map = new HashMap<String, T>();
		rwLock = new ReentrantReadWriteLock(false);
	}
	
	
	@Override
	public void clear() 
	{
		final Lock lock = rwLock.writeLock();
		try
		{
			lock.lock();
			map.clear();
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public T get(String id )
	{
		final Lock lock = rwLock.readLock();
		try
		{
			lock.lock();
			return map.get(id);
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public void put(String id, T object) 
	{
		final Lock lock = rwLock.writeLock();
		try
		{
			lock.lock();
			map.put(id, object);
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public void remove(String id) 
	{
		final Lock lock = rwLock.writeLock();
		try
		{
			lock.lock();
			map.remove(id);
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public long size() 
	{
		// Reads the map size without taking either lock.
		return map.size();
	}

	@Override
	public Collection<T> values() 
	{
		final Lock lock = rwLock.readLock();
		try
		{
			lock.lock();
			// Copies the values while holding the read lock, so later writes do not change the
			// returned list.
			return new ArrayList<T>(map.values());
		}
		finally
		{
			lock.unlock();
		}
	}


	@Override
	public Lock readLock() {
		return rwLock.readLock();
	}


	@Override
	public Lock writeLock() {
		return rwLock.writeLock();
	}
	
}
