/*
 * Holds one entry of a debugger's script slot view as a DunesObject: a key, type name, display
 * value and leaf flag, tied by id to a debug location and a parent entry. An origin code records
 * which kind of slot the entry came from, and invalidation drops the transient list of entries.
 */
package ch.dunes.model.debugger;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.DunesObject;

import java.util.List;

public class ScriptSlotEntry extends DunesObject 
{
	private static final long serialVersionUID = 4L;
	public static final String TYPE_ARRAY = "Array";
	public static final String TYPE_MAP="Map";

	/**
	 * Codes stored in origin, running from 0 to 5.
	 */
	public static final int ORIGIN_VARIABLE = 0;
	public static final int ORIGIN_IN = 1;
	public static final int ORIGIN_OUT = 2;
	public static final int ORIGIN_EXCEPTION = 3;
	public static final int ORIGIN_CONSTANT=4;
	public static final int ORIGIN_GLOBAL=5;
	
	public String debugLocationId;
	public String parentSlotEntryId;
	public String key;
	public String type;
	public String displayValue;
	public boolean leaf;
	/**
	 * Starts at -1, which matches none of the ORIGIN_ codes, until setOrigin assigns one.
	 */
	public int origin = -1;
	
	/**
	 * Transient, so it is skipped by serialization and is null on a deserialized copy.
	 */
	private transient List<ScriptSlotEntry> entries;

	
	public ScriptSlotEntry(String anId)
	{
		super(anId);
	}
	
	public ScriptSlotEntry(IObjectFactory factory, String id)
	{
		super(factory, id);
	}

	public boolean isLeaf()
	{
		return this.leaf;
	}
	
	public void setLeaf(boolean leaf)
	{
		this.leaf = leaf;
	}
	
	public String getDebugLocationId()
	{
		return debugLocationId;
	}
	
	public void setDebugLocationId(String value)
	{
		debugLocationId = value;
	}

	public String getParentSlotEntryId()
	{
		return parentSlotEntryId;
	}
	
	public void setParentSlotEntryId(String value)
	{
		parentSlotEntryId = value;
	}

	public String getKey()
	{
		return key;
	}
	
	public void setKey(String value)
	{
		key = value;
	}
	
	public String getType()
	{
		return type;
	}
	
	public void setType(String value)
	{
		type = value;
	}
	
	public String getDisplayValue()
	{
		return displayValue;
	}
	
	public void setDisplayValue(String value)
	{
		displayValue = value;
	}

	/**
	 * Resets the entry list to null after the superclass invalidation, holding this object's lock
	 * for both steps.
	 */
	@Override
	public synchronized void invalidate() {
		super.invalidate();
		this.entries = null;


	}

	/**
	 * Returns a fixed type name that does not depend on the id.
	 */
	public String getDunesObjectName()
	{
		return "ScriptSlotEntry";
	}


	public int getOrigin()
	{
		return origin;
	}
	public void setOrigin(int origin)
	{
		this.origin = origin;
	}
	


	
}
