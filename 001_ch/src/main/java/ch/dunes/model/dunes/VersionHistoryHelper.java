/*
 * Static helpers that record and read versions of an IDHolder through a factory, and that add a
 * new version to the in-memory history of an IVersionable.
 */
package ch.dunes.model.dunes;

import ch.dunes.log.IgnoredException;
import ch.dunes.util.IDHolder;
import ch.dunes.util.VersionIncrement;
import ch.dunes.util.VersionUtil;

public class VersionHistoryHelper
{
	private VersionHistoryHelper() { }
	
	public static void setLastVersion(
			IDunesObjectFactory factory,
			IDHolder versionable,
			String version,
			String comment,
			String username)
	{
		// Creates and inserts a history when the factory has none for this id; otherwise appends
		// the item and updates. Any exception is swallowed, so a failed save is not reported to
		// the caller.
		try {
			VersionHistory versionHistory = null;
			VersionHistoryItem item =
				new VersionHistoryItem(version, comment, username);
			
			versionHistory = factory.getVersionHistory(versionable.getId());
			if(versionHistory == null)
			{
				versionHistory = new VersionHistory(null, null);
				versionHistory.setDunesObjectId(versionable.getId());
				versionHistory.addVersionHistoryItem(item);
				versionHistory = factory.insertVersionHistory(versionHistory);
			}
			else
			{
				versionHistory.addVersionHistoryItem(item);
				factory.updateVersionHistory(versionHistory);
			}
		}
		catch (Exception e)
		{
			IgnoredException.ignore(e);
		}
	}

	public static VersionHistoryItem getLastVersion(
			IDunesObjectFactory factory,
			IDHolder versionable)
	{
		VersionHistory versionHistory = null;
		
		// Returns null both when no history exists and when the lookup throws.
		try {
			versionHistory = factory.getVersionHistory(versionable.getId());
			
			if(versionHistory == null)
			{
				return null;
			}
			return versionHistory.getLastVersion();
			
		} catch (Exception e) {
			IgnoredException.ignore(e);
		}
		
		return null;
	}
	
	public static VersionHistory incrementVersion(IVersionable element,
			VersionIncrement versionIncrement,
			String comment,
			String username)
	{
		VersionHistory vh = element.getVersionHistory();
		// Needs at least one item, since the new version is computed from the latest one. The
		// history is changed in memory only and is returned for the caller to store.
		VersionHistoryItem vhi = vh.getLastVersion();
		String newVersion = VersionUtil.increment(vhi.getVersion(), versionIncrement);
		VersionHistoryItem versionHistoryItem = new VersionHistoryItem(newVersion, comment, username);
		vh.insertVersionHistoryItem(versionHistoryItem);
		return vh;
	}
	
	public static VersionHistory incrementVersion(IVersionable element,
			String newVersion,
			String comment,
			String username)
	{
		VersionHistory vh = element.getVersionHistory();
		// The given version is inserted as it is, without checking it against the existing
		// versions.
		VersionHistoryItem versionHistoryItem = new VersionHistoryItem(newVersion, comment, username);
		vh.insertVersionHistoryItem(versionHistoryItem);
		return vh;
	}
}
