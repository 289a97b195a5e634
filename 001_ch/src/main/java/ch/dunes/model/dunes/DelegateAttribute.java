package ch.dunes.model.dunes;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Class that holds a delegate to another attribute. <br/>
 * Supports the fact the value cannot change frequently; the value will be kept
 * for refetchPeriode.
 */
public abstract class DelegateAttribute implements Serializable{ 
	
	/**
	 * Serialization version.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Time to wait before refetching value.
	 */
	private long refetchPeriode = 2000;
	
	/**
	 * Last time value was fetched.
	 */
	private long lastFetchedTime = -1;
	
	/**
	 * Cached value.
	 */
	private transient Object cachedValue;
	
	/**
	 * Constructor with refetch periode. 
	 * @param delay
	 */
	public DelegateAttribute(long delay) {
		refetchPeriode = delay;
	}
	
	/**
	 * Override this to get the actual value.
	 * @return the actual value of the delegated attribute.
	 */
	public abstract Object getDelegateValue();
	
	/**
	 * Gets the value from cache or delegate, depending on refetch delay
	 * @return The value.
	 */
	public Object getValue() {
		// Because lastFetchedTime starts at -1 and reset sets it back, the next call always
		// refetches, e.g. with the default 2000 ms period. After deserialization the timestamp
		// is reset as well, so the first call refetches the value.
		if (System.currentTimeMillis() - lastFetchedTime >= refetchPeriode) {
			cachedValue = getDelegateValue();
			lastFetchedTime = System.currentTimeMillis();
		}
		return cachedValue;
	}
	
	/**
	 * Resets cache. 
	 */
	public void reset() {
		// Only the timestamp is cleared; the stale value stays cached until the next getValue
		// replaces it.
		lastFetchedTime = -1;
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		lastFetchedTime = -1;
	}
	
	/**
	 * Returns the value's String representation or null if value is null. 
	 * @return value or null
	 */
	public String getStringValue() {
		Object o = getValue();
		if (o != null) {
			return o.toString();
		}
		return null;
	}
	
}
