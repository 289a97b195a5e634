/*
 * Holds the package name, id, description, plugin usage and locator specification that the
 * exporter reads when writing meta info; name and id are fixed at construction, the rest come
 * through setters.
 */
package com.vmware.o11n.model.loader.export;

import ch.dunes.model.pkg.PackagePluginUsage;

import com.vmware.o11n.model.loader.PackageLocatorSpecification;

import java.util.Collection;

public class VSOExportInformation {
	
	private String name;
	private String description;
	private Collection<PackagePluginUsage> usedPlugin;
	private String id;
	private PackageLocatorSpecification locatorSpecification;
	
	/**
	 * Both must be non-null; the exporter writes them as pkg-name and pkg-id, which cannot hold
	 * null.
	 */
	public VSOExportInformation(String packageName, String id) {
		if (packageName == null) {
			throw new NullPointerException("Name is null");
		}
		
		if (id == null) {
			throw new NullPointerException("ID is null");
		}
		
		this.name = packageName;
		this.id = id;
	}
	
	/**
	 * Stored as given; a null collection leaves used-plugins out of the meta info.
	 */
	public void setPluginUsage(Collection<PackagePluginUsage> usage) {
		this.usedPlugin = usage;
	}
	
	public Collection<PackagePluginUsage> getUsedPlugin() {
		return usedPlugin;
	}
	
	public String getPackageDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPackageId() {
		return this.id;
	}
	
	public String getPackageName() {
		return this.name;
	}

	public PackageLocatorSpecification getLocatorSpecification() {
		return locatorSpecification;
	}

	public void setLocatorSpecification(
			PackageLocatorSpecification locatorSpecification) {
		this.locatorSpecification = locatorSpecification;
	}

}
