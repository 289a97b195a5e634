package ch.dunes.model.sdk;

import java.io.Serializable;

/**
 * ModuleInfo can be used to store any piece of information. A ModuleInfoData
 * object defines a key and a datas.
 * Predefined key:
 * 
 *      icon:moduleImage: the icon of the module
 * 
 */
@SuppressWarnings("serial")
public class ModuleInfoData implements Serializable
{

	private static final long serialVersionUID = 3L;

	private String key;
	private byte[] datas;

	/**
	 * The no-argument constructor leaves key and datas null.
	 */
	public ModuleInfoData()
	{
		
	}
	
	/**
	 * Constructor to use, init attributes
	 * @param key
	 * @param data
	 */
	public ModuleInfoData(String key, byte[] data)
	{
		this.key=key;
		// Takes a copy of the array, so later changes to the caller's array do not alter the
		// stored data. A null array stays null.
		if ( data!= null )
		{
			this.datas = new byte[data.length];
			System.arraycopy(data, 0, this.datas, 0, data.length);
		}
	}
	
	public byte[] getDatas()
	{
		return datas;
	}

	/**
	 * Elementray string representation for debug purpose
	 */
	public String toString()
	{
		if ( datas == null )
		{
			return "ModuleInfoData:" + key + ":[no datas]";
		}
		
		return "ModuleInfoData:" + key + ":[" + datas.length + " bytes]";
	}

	public String getKey()
	{
		return key;
	}
}
