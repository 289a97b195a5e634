/*
 * Keeps a package's version history in two forms: as a parsed VersionHistory object and as XML
 * text held by the superclass. Calling setVersionHistory writes the XML, and calling
 * setContentAsString parses the XML, so either path updates both forms. fromInfo builds a new
 * entry from an existing superclass instance.
 */
package ch.dunes.model.pkg.impexp;

import ch.dunes.io.MultipleObfuscatedFileEntryInfo;
import ch.dunes.log.IgnoredException;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.xml.XmlVersionHistoryReader;
import ch.dunes.model.dunes.xml.XmlVersionHistoryWriter;

public class PackageVersionHistoryEntry extends MultipleObfuscatedFileEntryInfo
{
    private static final long serialVersionUID = 1L;

    public static final String VERSION_HISTORY_NAME = "VersionHistory";

    /**
     * Parsed form of the stored content; it is null until it is set, or after a failed parse.
     */
    private VersionHistory versionHistory;

    public PackageVersionHistoryEntry(String id)
    {
        super(VERSION_HISTORY_NAME, id);
    }

    public void setVersionHistory(VersionHistory versionHistory)
    {
        this.versionHistory = versionHistory;
        XmlVersionHistoryWriter writer = new XmlVersionHistoryWriter();
        String xml = writer.writeAsXml(versionHistory);
        // Calls the superclass method directly, so the freshly written XML is stored without being
        // parsed again by the override below.
        super.setContentAsString(xml);
    }

    /**
     * Parses the given XML content into the version history and also stores it as raw content.
     */
    @Override
    public void setContentAsString(String value)
    {
        // The superclass content is updated as well as the parsed history.
        super.setContentAsString(value);
        // If parsing fails, versionHistory becomes null while the raw string stays stored.
        this.versionHistory = parseXml(value);
    }

    public static VersionHistory parseXml(String value)
    {
        VersionHistory vh = null;
        XmlVersionHistoryReader reader = new XmlVersionHistoryReader();
        try
        {
            vh = reader.readFromXml(value);
        }
        catch (Exception e)
        {
            // Every exception from the reader is swallowed, so malformed or unreadable XML yields
            // null instead of propagating.
            IgnoredException.ignore(e);
        }
        return vh;
    }

    public static PackageVersionHistoryEntry fromInfo(MultipleObfuscatedFileEntryInfo info)
    {
        // The constructor always supplies VERSION_HISTORY_NAME, so only the source's id carries
        // over here.
        PackageVersionHistoryEntry entry = new PackageVersionHistoryEntry(info.getId());
        entry.setContentAsData(info.getContentAsData());
        entry.setLegacyStringContent(info.getLegacyString());
        return entry;
    }
}
