/*
 * Stores a resource element's raw content bytes in a file named after the element, with no
 * extension added, and rebuilds a resource element from such a file. Because raw bytes carry no
 * id, export also records the id in the directory's .o11nids file through O11nIDFileHelper, while
 * import takes id, name, description and mime type from props.
 */
package com.vmware.o11n.model.loader.export;

import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.resource.ResourceElement;

import com.vmware.o11n.model.loader.ModuleLoaderHelper;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class ImpExp_ResourceElement extends BaseElementImpExp<ResourceElement> {

	@Override
	public File exportObjectInDirectory(ResourceElement element, File directory, boolean allowOverwrite)
			throws IOException {
		String baseName = FileNameHelper.toFilename(element.getName());
		File fileName = new File(directory, baseName);

		if (fileName.exists()) {
			if (!allowOverwrite) {
				throw new IOException("File already exists '" + fileName + "', cannot overwrite");
			}
		}

		// The id is recorded only after the content is written, so a failing write leaves .o11nids
		// untouched; writeElementID can still throw afterwards when the directory already binds
		// this file name to another id, leaving the content on disk.
		super.writeObject(element, fileName, allowOverwrite);
		// Now, write the ID
		O11nIDFileHelper.writeElementID(element, fileName);

		return fileName;
	}

	@Override
	protected byte[] doWriteObjectContent(ResourceElement element) throws IOException {
		return element.getResourceElementContent().getContent();
	}

	@Override
	public ResourceElement loadObjectAtLocation(File file, Properties props) throws IOException {
		byte[] datas = FileNameHelper.readFile(file);

		ResourceElement newElement = new ResourceElement(props.getProperty("id"));
		newElement.setName(props.getProperty("name"));
		newElement.setDescription(props.getProperty("description"));
		newElement.setMimeType(props.getProperty("mimeType"));
		// The loaded element is given no category.
		newElement.setResourceElementCategory(null);
		newElement.initContent();

		newElement.getResourceElementContent().setContent(datas);

		// The version history id is the element id with 'vh' appended: id 'abc' gives 'abcvh', and
		// an absent id gives 'nullvh'.
		newElement.setVersionHistory(new VersionHistory(newElement.getId() + "vh"));

		// Handle content adding
		ModuleLoaderHelper.mapElementToResource(props, file.toURI());

		props.setProperty("transient.elementOrigin", file.toURI().toString());

		return newElement;
	}

}
