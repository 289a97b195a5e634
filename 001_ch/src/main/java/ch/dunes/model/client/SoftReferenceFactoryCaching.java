package ch.dunes.model.client;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Values held by soft references so the collector may reclaim them; recently read values are kept
 * strongly.
 */
public class SoftReferenceFactoryCaching<T> implements IFactoryCaching<T>{

	private final ReentrantReadWriteLock rwLock;
	
	private final Map<String, SoftValue<T>> hash;
	
	/**
	 * Maximum number of recent reads held strongly, 100 by default.
	 */
	private final int HARD_SIZE;
 
	
	/**
	 * Can contain the same object several times, once per recent read.
	 */
	private final LinkedList<T>hardCache;

	
	private final ReferenceQueue<T> queue;
	
	public SoftReferenceFactoryCaching() {
		this(100);
	}

	public SoftReferenceFactoryCaching(int hardSize) 
	{
		rwLock = new ReentrantReadWriteLock();
		hash            = new HashMap<String, SoftValue<T>>();

		this.queue      = new ReferenceQueue<T>();

		// Configure the cache
		HARD_SIZE       = hardSize;
		hardCache       = new LinkedList<T>();
	}

	@Override
	public T get(final String key) 
	{
		final Lock read = rwLock.readLock();
		try
		{
			read.lock();
			T result        = null;
			final SoftReference<T> soft_ref = hash.get(key);
	
			if (soft_ref != null) 
			{
				// We get the referent in the cache
				result = soft_ref.get();
	
				// We check if the refferent has not been garbage collected. A collected entry stays
				// in the map until processQueue drops it under the write lock, as readers (also
				// callers holding readLock()) must not change the map.
				if (result != null)
				{
					// Readers run together under the read lock, so the list needs its own monitor.
					synchronized (hardCache)
					{
						// We record the hard referent to avoid immediate garbage collection 
						hardCache.addFirst(result);
						// Keeps only the HARD_SIZE most recent reads, e.g. with 100 the 101st read
						// drops the oldest.
						if (hardCache.size() > HARD_SIZE) {
							hardCache.removeLast();
						}
					}
				}
	
			}
			return result;
		}
		finally
		{
			read.unlock();
		}

 
	}

	// Soft reference that remembers its key, so it can be removed from the map once collected.
	private static class SoftValue<T> extends SoftReference<T> 
	{
		/**
		 * Kept so processQueue can find the map entry of a collected value.
		 */
		private final String key; 

		
		private SoftValue(final T k, final String key, final ReferenceQueue<T> q) 
		{
			super(k, q);
			this.key    = key;
		}
	}


	/**
	 * Delete all void references from the ReferenceQueue.
	 */
	private void processQueue() 
	{
		SoftValue<T> sv;
		// Collected values arrive here because each SoftValue was registered with this queue.
		while ((sv = (SoftValue<T>) queue.poll()) != null) 
		{
			hash.remove(sv.key); // we can access private data!
			 
		}
	}
 
	
	@Override
	public void put(final String key, final T value) 
	{
		final Lock lock = rwLock.writeLock();
		try
		{
			lock.lock();
			processQueue(); 
			// A new put replaces any earlier SoftValue under the same key.
			hash.put(key, new SoftValue<T>(value, key, queue)); 
		}
		finally
		{
			lock.unlock();
		}
	}


	@Override
	public void remove(final String key) 
	{
		final Lock lock = rwLock.writeLock();
		try
		{
			lock.lock();
			processQueue(); // throw out garbage collected values first
			hash.remove(key);
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public void clear() 
	{
		final Lock lock = rwLock.writeLock();
		try
		{
			lock.lock();
			hardCache.clear();
			processQueue(); // throw out garbage collected values
			hash.clear();
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public long size() 
	{

		// Count excludes values already queued as collected, but may still include ones not yet
		// queued.
		final Lock lock = rwLock.writeLock();
		try
		{
			lock.lock();
			processQueue(); // throw out garbage collected values first
			return hash.size();
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public Collection<T> values() 
	{
		final Lock read = rwLock.readLock();
		try
		{
			read.lock();
			final Collection<T> result = new ArrayList<T>(hash.size());
			for (SoftValue<T> t : hash.values()) 
			{
				final T val = t.get();
				// Collected values are skipped, so the result can be smaller than size().
				if(val !=null)
				{
					result.add(val);
				}
			}
			return result;
		}
		finally
		{
			read.unlock();
		}
	}

	@Override
	public Lock readLock() 
	{
		return rwLock.readLock();
	}

	@Override
	public Lock writeLock() 
	{
		return rwLock.writeLock();
	}

	 
}
