package com.vmware.o11n.model.loader.project.model;

import ch.dunes.model.sdk.SDKTypeDescription;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A plug-in used by a project, read from the URL of its plug-in file (.dar).
 */
public class UsedPlugin {

	private static final Logger log = LoggerFactory.getLogger(UsedPlugin.class);

	private static final String DESCRIPTOR = "VSO-INF/vso.xml";

	private final String name;
	private final String location;
	private List<SDKTypeDescription> types;

	public UsedPlugin(String name, String version, String location) {
		this.name = name;
		this.location = location;
	}

	/**
	 * The inventory types of the plug-in, one per finder of its descriptor, named
	 * "module:type". Read once from the plug-in file; null when the file has no location or
	 * cannot be read.
	 */
	public synchronized List<SDKTypeDescription> getTypes() {
		if (types == null && location != null && location.length() > 0) {
			try {
				types = readTypes();
			} catch (Exception e) {
				log.warn("Unable to read the types of plug-in '" + name + "' at " + location + " : " + e.getMessage());
			}
		}
		return types;
	}

	private List<SDKTypeDescription> readTypes() throws Exception {
		InputStream in = new URL(location).openStream();
		try {
			ZipInputStream zin = new ZipInputStream(in);
			for (ZipEntry entry = zin.getNextEntry(); entry != null; entry = zin.getNextEntry()) {
				if (entry.getName().equals(DESCRIPTOR)) {
					Element module = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zin).getDocumentElement();
					List<SDKTypeDescription> result = new Vector<SDKTypeDescription>();
					NodeList finders = module.getElementsByTagName("finder");
					for (int i = 0; i < finders.getLength(); i++) {
						Element finder = (Element) finders.item(i);
						SDKTypeDescription type = new SDKTypeDescription();
						type.setType(module.getAttribute("name") + ":" + finder.getAttribute("type"));
						type.setHidden(Boolean.parseBoolean(finder.getAttribute("hidden")));
						result.add(type);
					}
					return result;
				}
			}
			throw new IOException(DESCRIPTOR + " not found");
		} finally {
			in.close();
		}
	}
}
