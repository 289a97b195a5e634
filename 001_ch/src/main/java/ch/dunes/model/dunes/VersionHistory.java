/*
 * Holds a version history in two forms kept in step: the xmlContent string, which is serialized,
 * and a transient list of VersionHistoryItem parsed from it on demand. Setting the XML reparses
 * the list, and the methods that add or remove items rewrite the XML. Parsing and the add methods
 * sort the list in ascending order by VersionUtil.compareVersions, so the last item is the latest
 * version, which getNextVersion builds on. It can also compare its items with another list,
 * setting a diffCode on each item; canUpdate decides from that comparison.
 */
package ch.dunes.model.dunes;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.XmlModelWriter;
import ch.dunes.model.dunes.xml.XmlVersionHistoryReader;
import ch.dunes.model.dunes.xml.XmlVersionHistoryWriter;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.VersionUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class VersionHistory extends DunesObject
{
    /**
     * Base used when the history has no items, so the first Minor step yields 0.1.0.
     */
    private static final String START_VERSION = "0.0.0";	
	/**
	 * versionCode equals the ordinal, and Version uses the ordinal to index the parsed parts.
	 */
	public enum Part
	{
		Major (0),
		Minor (1),
		Micro (2); 

		Part(int versionCode)
		{
			this.versionCode = versionCode;
		}

		public final int versionCode;
	}
	
	private class Version
	{
		public final int major;
		public final int minor;
		public final int micro;
		
		public Version(String version)
		{
			int[] parts = parseVersion(version);
			this.major = parts[Part.Major.ordinal()];			
			this.minor = parts[Part.Minor.ordinal()];			
			this.micro = parts[Part.Micro.ordinal()];			
		}
		
		private Version(int major, int minor, int micro)
		{
			this.major = major;
			this.minor = minor;
			this.micro = micro;
		}
		
		private int[] parseVersion(String version)
		{
			String[] versionStr = version.split("\\.");
			int[] versionParts = new int[versionStr.length];
			
			for(int i=0; i<versionStr.length; i++)			
			{
				versionParts[i] = Integer.parseInt(versionStr[i]);
			}
			
			return versionParts;
		}
		
		/**
		 * Raising a part resets the lower ones: from 1.2.3, Major gives 2.0.0, Minor gives 1.3.0
		 * and Micro gives 1.2.4.
		 */
		public Version increment(Part versionPart) 
		{
			switch (versionPart) {
			case Major: return new Version(major + 1, 0, 0);
			case Minor: return new Version(major, minor + 1, 0);
			case Micro: return new Version(major, minor, micro + 1);
			default: throw new IllegalArgumentException();
			}
		}
		
		@Override
		public String toString() 
		{
			return String.format("%s.%s.%s", major, minor, micro);
		}
		
	}
    
	private static final long serialVersionUID = 2L;
	    
    /**
     * These fields are public, and assigning xmlContent directly skips the reparse that
     * setXmlContent does. The item list can then disagree with the XML until the next fill.
     */
    public String dunesObjectId;

    public String xmlContent;

    public byte[] lastContentSignature;
    
	private String parentDunesObjectName;

	private Date deletionDate;

	/**
	 * Transient, so it is null after deserialization and is rebuilt from xmlContent on first use
	 * through getVersionHistoryItems.
	 */
	private transient ArrayList<VersionHistoryItem> versionHistoryItems;
	
    public byte[] getLastContentSignature ()
    {
        return lastContentSignature;
    }

    public void setLastContentSignature (byte[] lastContentSignature)
    {
        this.lastContentSignature = lastContentSignature;
        // A non-null signature regenerates xmlContent from the item list; a null signature only
        // stores the field.
        if(lastContentSignature != null)
        	fillXmlContentFromVersionHistoryItems();
    }
	
	public ArrayList<VersionHistoryItem> getVersionHistoryItems()
	{
		if(versionHistoryItems == null)
			fillVersionHistoryItemsFromXmlContent();
		return versionHistoryItems;
	}

	public void setVersionHistoryItems(List<VersionHistoryItem> items)
	{
		// Copies the caller's list, so later changes to that list do not affect this history.
		// Unlike the add methods, this does not sort.
		versionHistoryItems = new ArrayList<VersionHistoryItem>(items);

		fillXmlContentFromVersionHistoryItems();
	}
	
	public void addVersionHistoryItems(Vector<String[]> items)
	{
		for(String[] item: items)
		{
			// Each array must hold the version, comment and username at indexes 0 to 2.
			insertVersionHistoryItem(new VersionHistoryItem(item[0], item[1], item[2]));
		}
	}
	
	public void insertVersionHistoryItem(VersionHistoryItem item)
	{
		// Collections.sort is stable, so the front position matters only among items with equal
		// versions. There the new item ends up first, whereas addVersionHistoryItem leaves it
		// last.
		getVersionHistoryItems().add(0, item);
		
		// The XML is written before the sort, so xmlContent keeps the order from before sorting.
		fillXmlContentFromVersionHistoryItems();
		sortVersionHistories();
	}
	
    public void addVersionHistoryItem(VersionHistoryItem item)
    {
        getVersionHistoryItems().add(item);
        
        fillXmlContentFromVersionHistoryItems();
        sortVersionHistories();
    }
	
	/**
	 * Pairs this history's items (index 0) with items from the given list (index 1) by version
	 * string and sets diffCode on both sides. The codes are 1 when the version is only here, 0
	 * when both lists have it on the same branch, -2 here and -3 on the other item when
	 * isNewBranch reports a fork, and -1 for items found only in the given list. The given items
	 * are changed in place.
	 */
	public ArrayList<VersionHistoryItem[]> generateDiffVersionHistoryItems(ArrayList<VersionHistoryItem> itemsToCompare)
	{
		ArrayList<VersionHistoryItem[]> diffItems = new ArrayList<VersionHistoryItem[]>();
		
		// The list is refilled from the XML when it is empty as well as when it is null.
		if(versionHistoryItems == null || versionHistoryItems.size() == 0)
			fillVersionHistoryItemsFromXmlContent();
		
		// A null list counts as empty, so every row then has code 1.
		if(itemsToCompare == null)
			itemsToCompare = new ArrayList<VersionHistoryItem>();
		
		if(versionHistoryItems != null && versionHistoryItems.size() > 0)
		{
			for(VersionHistoryItem thisItem : versionHistoryItems)
			{
				int diffCode = 1;
				VersionHistoryItem[] diffItem =
					new VersionHistoryItem[2];

				for(VersionHistoryItem otherItem : itemsToCompare)
				{
					if(thisItem.getVersion().equals(otherItem.getVersion()))
					{
						if(thisItem.isNewBranch(otherItem))
						{
							diffCode = -2;
							otherItem.diffCode = -3;
							diffItem[1] = otherItem;
						}
						else
						{
							diffCode = 0;
							otherItem.diffCode = 0;
							diffItem[1] = otherItem;
						}
						// Only the first item with the same version is paired.
						break;
					}
				}
				thisItem.diffCode = diffCode;
				diffItem[0] = thisItem;
				diffItems.add(diffItem);
			}
			
			for(VersionHistoryItem otherItem : itemsToCompare)
			{
				boolean existInThisVersionHistory = false;
				
				for(VersionHistoryItem thisItem : versionHistoryItems)
				{
					if(otherItem.getVersion().equals(thisItem.getVersion()))
					{
						existInThisVersionHistory = true;
						break;
					}
				}
				
				VersionHistoryItem[] diffItem =
					new VersionHistoryItem[2];
				diffItem[1] = otherItem;
				
				// An item found only in the given list is placed before the first row whose
				// version it is higher than, or at the end if there is none. A row with no item at
				// index 0 is compared through its index 1 item.
				if(!existInThisVersionHistory)
				{
					otherItem.diffCode = -1;
					int position = 0;
					for(VersionHistoryItem[] itemP : diffItems)
					{
						VersionHistoryItem vhToCompare = null; 
						if(itemP[0] != null)
						{
							vhToCompare = itemP[0];
						}
						else if(itemP[1] != null)
						{
							vhToCompare = itemP[1];
						}
						
						if(otherItem.isVersionHigherThan(vhToCompare.getVersion()))
							break;
						
						position++;
					}
					diffItems.add(position, diffItem);
				}
			}
		}
		else if(itemsToCompare != null && itemsToCompare.size() > 0)
		{
			// With no items here, every given item becomes a row of its own with code -1, ordered
			// by the same insertion rule.
			for(VersionHistoryItem item : itemsToCompare)
			{
				VersionHistoryItem[] diffItem =
					new VersionHistoryItem[2];
				diffItem[1] = item;
				item.diffCode = -1;
				
				int position = 0;
				for(VersionHistoryItem[] itemP : diffItems)
				{
					VersionHistoryItem vhToCompare = null; 
					if(itemP[0] != null)
					{
						vhToCompare = itemP[0];
					}
					else if(itemP[1] != null)
					{
						vhToCompare = itemP[1];
					}
					
					if(item.isVersionHigherThan(vhToCompare.getVersion()))
						break;
					
					position++;
				}
				diffItems.add(position, diffItem);
			}
		}
			
		return diffItems;
	}
	
    public VersionHistory(String id)
    {
        super(id);
    }
    
    public VersionHistory(IObjectFactory factory, String id)
    {
        super(factory, id);
    }

    public String getDunesObjectId()
	{
		return dunesObjectId;
	}

	public void setDunesObjectId(String dunesObjectId)
	{
		this.dunesObjectId = dunesObjectId;
	}

	public void setParentDunesObjectName(final String parentDunesObjectName)
	{
		this.parentDunesObjectName = parentDunesObjectName;
	}

	public String getParentDunesObjectName()
	{
		return(parentDunesObjectName);
	}

	public Date getDeletionDate()
	{
		return(deletionDate);
	}

	public void setDeletionDate(final Date deletionDate)
	{
		this.deletionDate = deletionDate;
	}

	public String getXmlContent()
	{
		return xmlContent;
	}

	public void setXmlContent(String xmlContent)
	{
		this.xmlContent = xmlContent;
		fillVersionHistoryItemsFromXmlContent();
	}

	@Override
	public String getDunesObjectName()
	{
		return "VersionHistory";
	}

	@Override
	public void invalidate()
	{
		super.invalidate();
		// Drops the parsed list, so the next getVersionHistoryItems call reparses xmlContent.
		versionHistoryItems = null;
	}

	public void fillXmlContentFromVersionHistoryItems()
	{
		XmlModelWriter writer = new XmlVersionHistoryWriter();

		this.xmlContent = writer.writeAsXml(this);
	}
	
	public void fillVersionHistoryItemsFromXmlContent()
	{
		// Null or empty XML gives an empty list. If the reader returns null, the current list is
		// kept.
		if (xmlContent != null && !xmlContent.equals(""))
		{
			XmlVersionHistoryReader reader = new XmlVersionHistoryReader();
			VersionHistory versionHistory = reader.readFromXml(getXmlContent());
			if(versionHistory != null)
				this.versionHistoryItems = versionHistory.versionHistoryItems;
			
			sortVersionHistories();
		}
		else
		{
			versionHistoryItems = new ArrayList<VersionHistoryItem>();
		}
	}
	
	public static VersionHistory newWithXmlContent(String xml)
	{
		// Builds a history with no id whose items are parsed at once from the given XML.
		VersionHistory vh = new VersionHistory(null);
		vh.setXmlContent(xml);
		return vh;
	}

	public void loadItemsContent()
	{
		// Without a factory nothing is loaded. Remote and server errors are swallowed, leaving the
		// current XML and items as they were.
		if(getFactory() != null)
		{
			try {
				VersionHistory history = ((IVSOFactory)getFactory()).loadVersionHistoryContent(this);
				if(history != null)
				{
					setXmlContent(history.getXmlContent());
				}
			} catch (RemoteException e) {
				IgnoredException.ignore(e);
			} catch (DunesServerException e) {
				IgnoredException.ignore(e);
			}
		}
	}

	/**
	 * An update is refused when the given list has a version this one lacks (-1) or a version that
	 * branched (-3). Versions that exist only here do not block it.
	 */
	public boolean canUpdate(ArrayList<VersionHistoryItem> itemsToCompare)
	{
		ArrayList<VersionHistoryItem[]> diff = generateDiffVersionHistoryItems(itemsToCompare);
		
		if(diff == null)
			return true;
		
		for(VersionHistoryItem[] items : diff)
		{
			if(items.length > 1)
			{
				VersionHistoryItem item = items[1];
				if(item != null && (item.diffCode == -1 || item.diffCode == -3))
				{
					return false;
				}
			}
		}
		return true;
	}
	
	private void sortVersionHistories()
	{
		if(this.versionHistoryItems != null)
		{
			Collections.sort(
					this.versionHistoryItems,
					new Comparator<VersionHistoryItem>() {
						@Override
						public int compare(VersionHistoryItem o1, VersionHistoryItem o2) {
							return VersionUtil.compareVersions(o1.getVersion(),
									o2.getVersion());
						}
					}
			);
		}
	}

	public VersionHistoryItem getLastVersion()
	{
		Vector<VersionHistoryItem> v =
			new Vector<VersionHistoryItem>(getVersionHistoryItems());
		int size = v.size();
		if(size > 0)
		{
			// Relies on the ascending order kept by sorting, so the last element is the highest
			// version; an empty history gives null.
			return getVersionHistoryItems().get(size-1);
		}
		return null;
	}

	@Override
	public ModelObjectHandle getParentObjectHandle()
	{
		return new ModelObjectHandle(null, getDunesObjectId());
	}
	
	public String getItemContent(VersionHistoryItem item)
	{
		if(item == null)
			throw new IllegalArgumentException();
		
		return item.getElementContent((IVSOFactory) getFactory(), this);
	}
	
	public VersionHistoryItem findVersion(String version)
	{
		for(VersionHistoryItem item : getVersionHistoryItems())
		{
			// Uses an exact string match, so 1.0 does not find 1.0.0; the first match is returned.
			if(item.getVersion().equals(version))
				return item;
		}
		return null;
	}

	/**
	 * @param versionPart version part to increment
	 * @return next available version
	 */
	public String getNextVersion(Part versionPart) {
		
		// With no items the base is 0.0.0, so Micro gives 0.0.1.
		String baseVersion;
		if (getLastVersion() != null)
			baseVersion = getLastVersion().getVersion();
		else
			baseVersion = START_VERSION;
		
		return getNextVersion(baseVersion, versionPart);
	}

	/**
	 * @param baseVersion base version for next version
	 * @param versionPart version part to increment
	 * @return next available version
	 */
	public String getNextVersion(String baseVersion, Part versionPart) {

		if (versionPart == null) {
			throw new IllegalArgumentException();
		}
		
		Version version = new Version(baseVersion);
		
		// Skips versions that already exist: from 1.2.3 with Micro, if 1.2.4 exists the result is
		// 1.2.5.
		do {
			version = version.increment(versionPart);
		} while (findVersion(version.toString()) != null);
		
		return version.toString();
	}

	public void removeVersionHistoryItem(String version)
	{
		// The XML is rewritten afterwards so that it matches the list. An unknown version leaves
		// the items as they were.
		getVersionHistoryItems().remove(findVersion(version));
		fillXmlContentFromVersionHistoryItems();
	}
}
