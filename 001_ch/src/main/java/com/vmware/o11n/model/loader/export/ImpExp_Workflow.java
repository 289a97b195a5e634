/*
 * Handles workflows: each is saved as UTF-8 XML in a file ending in .workflow and parsed back from
 * such a file, and empty ones can be created by name. Loading sets the category from the
 * categoryPath property rather than from the file and records the file URI in props as the element
 * origin. createNewElement gives each new workflow a freshly generated UUID and version 0.0.1.
 */
package com.vmware.o11n.model.loader.export;

import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.XmlWorkflowContentReader;
import ch.dunes.model.workflow.XmlWorkflowContentWriter;

import com.vmware.o11n.model.loader.ModuleLoaderHelper;
import com.vmware.o11n.model.loader.project.UUIDGenerationException;
import com.vmware.o11n.model.loader.project.UUIDGeneratorFactory;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class ImpExp_Workflow extends BaseElementImpExp<Workflow> implements IElementCreator<Workflow> {

	@Override
	public File exportObjectInDirectory(Workflow element, File directory, boolean allowOverwrite) throws IOException {
		String baseName = FileNameHelper.toFilename(element.getName());
		File fileName = new File(directory, baseName + "." + "workflow");
		if (fileName.exists()) {
			if (!allowOverwrite) {
				throw new IOException("File already exists '" + fileName + "', cannot overwrite");
			}
		}

		super.writeObject(element, fileName, allowOverwrite);

		return fileName;
	}

	@Override
	protected byte[] doWriteObjectContent(Workflow element) throws IOException {
		XmlWorkflowContentWriter writer = new XmlWorkflowContentWriter();
		String xml = writer.writeAsXml(element);
		return xml.getBytes("utf-8");
	}

	@Override
	public Workflow loadObjectAtLocation(File file, Properties props) throws IOException {
		XmlWorkflowContentReader reader = new XmlWorkflowContentReader();
		byte[] datas = FileNameHelper.readFile(file);
		String xml = new String(datas, "utf-8");
		Workflow workflow = (Workflow) reader.readFromXml(xml);
		// The same categoryPath value serves as both category id and category path; 'Library/Util'
		// sets both to 'Library/Util', and an absent key sets both to null.
		workflow.setWorkflowCategoryId(props.getProperty("categoryPath"));
		workflow.setCategoryPath(props.getProperty("categoryPath"));

		// Handle content adding
		ModuleLoaderHelper.mapElementToResource(props, file.toURI());
		props.setProperty("transient.elementOrigin", file.toURI().toString());

		return workflow;
	}

	@Override
	public Workflow createNewElement(String name) throws UUIDGenerationException {
		// A failure in UUID generation propagates as UUIDGenerationException before any content is
		// initialised, so no workflow is returned.
		Workflow result = new Workflow(null, UUIDGeneratorFactory.createUUIDGenerator().createUUID());
		result.initWorkflowContent();
		result.setName(name);
		result.setVersion("0.0.1");
		return result;
	}

}
