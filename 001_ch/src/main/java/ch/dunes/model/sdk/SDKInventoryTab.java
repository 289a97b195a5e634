package ch.dunes.model.sdk;

import java.io.Serializable;
import java.util.HashMap;

/**
 * <code>SDKInventoryTab</code> describes a tab shown for an object of an SDK
 * type in the inventory, as a set of named properties (e.g. "sdk-type").
 */
public class SDKInventoryTab implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	private HashMap<String, String> m_properties = new HashMap<String, String>();

	/**
	 * @return the value of the property, or null when it is not set
	 */
	public String getProperty(String name)
	{
		return m_properties.get(name);
	}

	public void setProperty(String name, String value)
	{
		m_properties.put(name, value);
	}

	/**
	 * The copy has its own properties, so setting one on it leaves this tab unchanged.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Object clone()
	{
		try
		{
			SDKInventoryTab copy = (SDKInventoryTab) super.clone();
			copy.m_properties = (HashMap<String, String>) m_properties.clone();
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
