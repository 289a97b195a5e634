package com.vmware.o11n.model.loader.project;

import ch.dunes.io.FileHelper;

import java.net.URL;

import org.w3c.dom.Element;

public class ProjectPluginUsage {

	private String name;

	private String version;

	private String location;

	/**
	 * A missing attribute reads as an empty string, not null.
	 */
	public ProjectPluginUsage(Element element) {
		this.name = element.getAttribute("name");
		this.version = element.getAttribute("version");
		this.location = element.getTextContent();
	}

	/**
	 * location stays null until setPluginLocation is called; fillElement then writes empty text.
	 */
	public ProjectPluginUsage(String name, String version) {
		this.name = name;
		this.version = version;
	}

	/**
	 * The name is the file part of the URL. The version is the placeholder "?.?.?".
	 */
	public ProjectPluginUsage(URL url) {
		if (url == null) {
			throw new NullPointerException("URL cannot be null");
		}
		this.name = FileHelper.getFileName(url.getFile());
		this.version = "?.?.?";
		this.location = url.toString();
	}

	public void fillElement(Element element) {
		element.setAttribute("name", name);
		element.setAttribute("version", version);
		element.setTextContent(location);

	}

	/**
	 * This will return the plugin location. ie an URL allowing to get the
	 * plug-in package
	 * 
	 * @return the plugin location
	 */
	public String getPluginLocation() {
		return location;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * This will return the version of the plugin
	 * 
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	public void setPluginLocation(String location) {
		this.location = location;
	}

}
