/*
 * Handles version history only as serialized content: doWriteObjectContent turns it into XML
 * bytes, while directory export and loading both fail.
 */
package com.vmware.o11n.model.loader.export.filesystem;

import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.xml.XmlVersionHistoryWriter;

import com.vmware.o11n.model.loader.export.BaseElementImpExp;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Import/Export for the version history of a Module.
 *
 */
public class VersionHistoryImpExp extends BaseElementImpExp<VersionHistory> {


	@Override
	public File exportObjectInDirectory(VersionHistory element, File rootDirectory, boolean overwrite) throws IOException {
		// This fails with an unchecked exception, unlike loading, which throws IOException.
		throw new UnsupportedOperationException("VersionHistory cannot be exported in directory");
	}
	
	@Override
	protected byte[] doWriteObjectContent(VersionHistory element)throws IOException {
        XmlVersionHistoryWriter writer = new XmlVersionHistoryWriter();

        String xmlContent = writer.writeAsXml(element);
        // The XML is encoded as UTF-8 whatever the platform's default charset is.
        return xmlContent.getBytes("UTF-8");
	}

	@Override
	public VersionHistory loadObjectAtLocation(File file, Properties metadata) throws IOException {
		// Callers expecting IOException from loading get it here on every call.
		throw new IOException("Loading version history from filesystem is not supported");
	}
}
