/*
 * Writes a policy template as UTF-8 XML into a file ending in .rules and parses such a file back.
 * Export builds the name from the template name, rejects an existing file when overwriting is off,
 * and defers the write to the inherited writeObject, which draws its bytes from
 * doWriteObjectContent. Import records the file URI in props as the element's origin.
 */
package com.vmware.o11n.model.loader.export;

import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.xml.XmlPolicyContentReader;
import ch.dunes.model.dunes.xml.XmlPolicyContentWriter;

import com.vmware.o11n.model.loader.ModuleLoaderHelper;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class ImpExp_PolicyTemplate extends BaseElementImpExp<PolicyTemplate>
		implements IElementExporter<PolicyTemplate>, IElementImporter<PolicyTemplate> {

	@Override
	public File exportObjectInDirectory(PolicyTemplate element, File directory, boolean allowOverwrite)
			throws IOException {
		String baseName = FileNameHelper.toFilename(element.getName());
		File fileName = new File(directory, baseName + "." + "rules");
		if (fileName.exists()) {
			if (!allowOverwrite) {
				throw new IOException("File already exists '" + fileName + "', cannot overwrite");
			}
		}

		super.writeObject(element, fileName, allowOverwrite);

		return fileName;
	}

	@Override
	protected byte[] doWriteObjectContent(PolicyTemplate element) throws IOException {
		XmlPolicyContentWriter writer = new XmlPolicyContentWriter();
		String xml = writer.writeAsXml(element);
		return xml.getBytes("utf-8");
	}

	@Override
	public PolicyTemplate loadObjectAtLocation(File file, Properties props) throws IOException {
		XmlPolicyContentReader reader = new XmlPolicyContentReader();
		byte[] datas = FileNameHelper.readFile(file);
		String xml = new String(datas, "utf-8");
		// The reader's result is cast to PolicyTemplate, so if it returns another element type the
		// load fails with a ClassCastException rather than an IOException.
		PolicyTemplate pt = (PolicyTemplate) reader.readFromXml(xml);

		// Handle content adding
		ModuleLoaderHelper.mapElementToResource(props, file.toURI());
		props.setProperty("transient.elementOrigin", file.toURI().toString());

		return pt;
	}

}
