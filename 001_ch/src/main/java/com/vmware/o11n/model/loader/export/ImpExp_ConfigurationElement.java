/*
 * Turns a configuration element into a UTF-8 XML file ending in .config and reads one back.
 * exportObjectInDirectory picks the target file from the element name and hands the element to the
 * inherited writeObject, which gets its bytes from doWriteObjectContent. loadObjectAtLocation
 * parses the file and records the file's URI in the shared props.
 */
package com.vmware.o11n.model.loader.export;

import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.XmlConfigurationElementContentReader;
import ch.dunes.model.configuration.XmlConfigurationElementContentWriter;

import com.vmware.o11n.model.loader.ModuleLoaderHelper;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class ImpExp_ConfigurationElement extends BaseElementImpExp<ConfigurationElement> {

	@Override
	public File exportObjectInDirectory(ConfigurationElement element, File directory, boolean allowOverwrite) throws IOException {
		String baseName = FileNameHelper.toFilename(element.getName());
		// The extension is appended after the name conversion, so the file sits directly in the
		// given directory as the converted name plus '.config'.
		File fileName = new File(directory, baseName + "." + "config");
		if (fileName.exists()) {
			if (!allowOverwrite) {
				throw new IOException("File already exists '" + fileName + "', cannot overwrite");
			}
		}
		super.writeObject(element, fileName, allowOverwrite);

		return fileName;
	}

	@Override
	protected byte[] doWriteObjectContent(ConfigurationElement element) throws IOException {
		XmlConfigurationElementContentWriter writer = new XmlConfigurationElementContentWriter(true);
		// The XML string is encoded as UTF-8, the same charset loadObjectAtLocation uses to decode
		// it.
		String xml = writer.writeAsXml(element);
		return xml.getBytes("utf-8");
	}

	@Override
	public ConfigurationElement loadObjectAtLocation(File file, Properties props) throws IOException {
		XmlConfigurationElementContentReader reader = new XmlConfigurationElementContentReader();
		byte[] datas = FileNameHelper.readFile(file);
		String xml = new String(datas, "utf-8");
		ConfigurationElement ce = (ConfigurationElement) reader.readFromXml(xml);

		// Besides returning the element, loading changes props as a side effect: both the resource
		// mapping and the transient.elementOrigin key are set from the file's URI.
		ModuleLoaderHelper.mapElementToResource(props, file.toURI());
		props.setProperty("transient.elementOrigin", file.toURI().toString());

		return ce;
	}

}
