/*
 * Handles script modules: each is saved as UTF-8 XML in a file ending in .action and parsed back
 * from such a file, and empty ones can be created by name. Loading attaches a category built from
 * the categoryPath property instead of taking it from the file, and records the file URI in props
 * as the element origin. createNewElement gives every new module a freshly generated UUID and a
 * starting version of 0.0.1.
 */
package com.vmware.o11n.model.loader.export;

import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.xml.XmlScriptModuleReader;
import ch.dunes.model.dunes.xml.XmlScriptModuleWriter;

import com.vmware.o11n.model.loader.ModuleLoaderHelper;
import com.vmware.o11n.model.loader.project.UUIDGenerationException;
import com.vmware.o11n.model.loader.project.UUIDGeneratorFactory;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class ImpExp_ScriptModule extends BaseElementImpExp<ScriptModule> implements IElementCreator<ScriptModule> {

	@Override
	public File exportObjectInDirectory(ScriptModule action, File directory, boolean allowOverwrite) throws IOException {
		String baseName = FileNameHelper.toFilename(action.getName());
		File fileName = new File(directory, baseName + "." + "action");
		if (fileName.exists()) {
			if (!allowOverwrite) {
				throw new IOException("File already exists '" + fileName + "', cannot overwrite");
			}
		}

		super.writeObject(action, fileName, allowOverwrite);

		return fileName;
	}

	@Override
	protected byte[] doWriteObjectContent(ScriptModule element) throws IOException {
		XmlScriptModuleWriter writer = new XmlScriptModuleWriter();
		String xml = writer.writeAsXml(element);
		return xml.getBytes("utf-8");
	}

	@Override
	public ScriptModule loadObjectAtLocation(File file, Properties props) throws IOException {
		XmlScriptModuleReader reader = new XmlScriptModuleReader();
		byte[] datas = FileNameHelper.readFile(file);
		String xml = new String(datas, "utf-8");
		ScriptModule sm = (ScriptModule) reader.readFromXml(xml);

		// The single categoryPath string is passed to the category constructor and also set as its
		// name; 'com.example.util' yields a category built from and named 'com.example.util'. When
		// the key is absent, getProperty returns null and that null goes to both.
		String fqn = props.getProperty("categoryPath");
		ScriptModuleCategory cat = new ScriptModuleCategory(fqn);
		cat.setName(fqn);

		sm.setScriptModuleCategory(cat);

		// Handle content adding
		ModuleLoaderHelper.mapElementToResource(props, file.toURI());
		props.setProperty("transient.elementOrigin", file.toURI().toString());

		return sm;
	}

	@Override
	public ScriptModule createNewElement(String name) throws UUIDGenerationException {
		// The first constructor argument is null and the second is a UUID from the factory's
		// generator; a UUIDGenerationException from that generator reaches the caller and no
		// module is returned.
		ScriptModule result = new ScriptModule(null, UUIDGeneratorFactory.createUUIDGenerator().createUUID());
		result.initScriptModuleContent();
		result.setName(name);
		result.setVersion("0.0.1");
		return result;
	}

}
