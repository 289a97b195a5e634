/*
 * Moves a package between its in-memory form and a UTF-8 XML file ending in .o11nPackage. Export
 * builds the file name, refuses to replace an existing file unless overwriting is allowed, and
 * lets the inherited writeObject store the bytes from doWriteObjectContent. Import works
 * differently: the package header (id, name, owner, description, used plugins) comes from props,
 * not from the file. Only after that header is set is the file's XML loaded into the same package
 * object, which is what gets returned.
 */
package com.vmware.o11n.model.loader.export;

import ch.dunes.model.pkg.PackagePluginUsage;
import ch.dunes.model.pkg.XmlPackageContentReader;
import ch.dunes.model.pkg.XmlPackageContentWriter;

import com.vmware.o11n.model.loader.ModuleLoaderHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class ImpExp_Package extends BaseElementImpExp<ch.dunes.model.pkg.Package>
		implements IElementExporter<ch.dunes.model.pkg.Package>, IElementImporter<ch.dunes.model.pkg.Package> {

	private static final int BUFFER_SIZE = 128;

	public ImpExp_Package() {
		super();
	}

	@Override
	public File exportObjectInDirectory(ch.dunes.model.pkg.Package element, File directory, boolean allowOverwrite)
			throws IOException {
		String baseName = FileNameHelper.toFilename(element.getName());
		File fileName = new File(directory, baseName + "." + "o11nPackage");
		if (fileName.exists()) {
			if (!allowOverwrite) {
				throw new IOException("File already exists '" + fileName + "', cannot overwrite");
			}
		}
		super.writeObject(element, fileName, allowOverwrite);

		return fileName;
	}

	@Override
	protected byte[] doWriteObjectContent(ch.dunes.model.pkg.Package element) throws IOException {
		XmlPackageContentWriter writer = new XmlPackageContentWriter();
		String xml = writer.getXmlContentFromPackage(element);
		return xml.getBytes("utf-8");
	}

	@Override
	public ch.dunes.model.pkg.Package loadObjectAtLocation(File packageLocation, Properties props) throws IOException {
		// A missing key yields null from getProperty, and that null is passed on unchanged to the
		// package.
		String name = props.getProperty("name");
		String id = props.getProperty("id");

		ch.dunes.model.pkg.Package pkg = new ch.dunes.model.pkg.Package(id);
		pkg.setName(name);
		pkg.setOwner(props.getProperty("pkg-owner"));
		pkg.setDescription(props.getProperty("description"));

		// import the used plugins (separated by commas)
		String usedPluginValue = props.getProperty("used-plugins");
		if (usedPluginValue != null) {
			List<PackagePluginUsage> usedPackage = new ArrayList<PackagePluginUsage>();
			// Each comma-separated token may carry a minimum version after '#'. Example:
			// 'pluginA#1.2.0,pluginB' gives pluginA with minimum 1.2.0 and pluginB with 0.0.0.
			// StringTokenizer skips empty tokens, so ',,' adds nothing, but spaces are kept, so
			// 'a, b' yields a name of ' b'.
			StringTokenizer tokenizer = new StringTokenizer(usedPluginValue, ",");
			while (tokenizer.hasMoreTokens()) {
				PackagePluginUsage usage = new PackagePluginUsage();
				String fullString = tokenizer.nextToken();
				// Only the first '#' splits the token; 'p#1#2' gives name 'p' and version '1#2'.
				int index = fullString.indexOf('#');
				if (index != -1) {
					usage.setPluginName(fullString.substring(0, index));
					usage.setPluginMinVersion(fullString.substring(index + 1));
				} else {
					usage.setPluginName(fullString);
					usage.setPluginMinVersion("0.0.0");
				}
				usedPackage.add(usage);
			}
			// When used-plugins is absent, setUsedPlugin is never called and the package keeps
			// whatever list it was constructed with.
			pkg.setUsedPlugin(usedPackage);
		}

		// Runs before the package XML is read, so the reader receives a package whose header
		// fields from props are already set.
		pkg.initPackageContent();

		// Handle content adding
		ModuleLoaderHelper.mapElementToResource(props, packageLocation.toURI());
		props.setProperty("transient.elementOrigin", packageLocation.toURI().toString());

		loadPackageContentAtLocation(packageLocation, props, pkg);

		return pkg;
	}

	/**
	 * Loads the package content stored in the given file into the package.
	 * 
	 * @param packageLocation
	 *            : the file holding the package content
	 * @param props
	 * @param pakage
	 *            : the package whose content must be loaded
	 * @throws IOException
	 */
	protected void loadPackageContentAtLocation(File packageLocation, Properties props, ch.dunes.model.pkg.Package pakage)
			throws IOException {

		// The file is decoded as UTF-8, matching doWriteObjectContent; the reader call returns
		// nothing used here, and the package passed in is the object loadObjectAtLocation returns.
		XmlPackageContentReader reader = new XmlPackageContentReader();
		byte[] datas = FileNameHelper.readFile(packageLocation);
		String xml = new String(datas, "utf-8");

		reader.loadPackageFromDBContent(pakage, xml);
	}

}
