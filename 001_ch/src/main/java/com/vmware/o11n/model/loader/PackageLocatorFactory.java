/*
 * Builds PackageLocator instances by picking a locator type from a URL and instantiating the class
 * registered for that type by reflection. init fills a table that maps type names, compared
 * case-insensitively, to locator classes when the factory is constructed. Every locator created
 * gets the factory's specification. Outside code obtains factories through newFactory.
 */
package com.vmware.o11n.model.loader;

import ch.dunes.io.FileHelper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageLocatorFactory {

  private static Logger log = LoggerFactory.getLogger(PackageLocatorFactory.class);

  private final Hashtable<String, Class<?>> byProtocolLocator = new Hashtable<String, Class<?>>();

  private PackageLocatorSpecification specification;

  private PackageLocatorFactory() {

    this(null);
  }

  private PackageLocatorFactory(PackageLocatorSpecification spec) {
    init();
    specification = spec;
  }

  protected void init() {

    registerLocator("package", PackageLocator_VCOPackage.class);
    registerLocator("directory", PackageLocator_SimpleDirectory.class);
    registerLocator("project", PackageLocator_ProjectDirectory.class);
    registerLocator("ejb", PackageLocator_EJB.class);
    registerLocator("filesystem", PackageLocator_Filesystem.class);
  }

  protected void registerLocator(String type, Class<?> clazz) {

    // Keys are lowercased, so "Package" and "package" name the same type.
    byProtocolLocator.put(type.toLowerCase(), clazz);
  }

  protected Class<?> getRegisterLocator(String type) {

    // Returns null for a type that was never registered, which createPackageLocator reports as
    // unsupported.
    return byProtocolLocator.get(type.toLowerCase());
  }


  public PackageLocator createPackageLocator(URL url) throws InstantiationException {

    String path = url.getPath();
    String baseName = FileHelper.getFileName(path);
    String ext = FileHelper.getExtension(baseName);

    String type;
    // The extension test comes before the protocol test, so a URL ending in .package picks the
    // package locator even over http.
    if ("package".equals(ext)) {
      type = "package";
    } else if ("file".equals(url.getProtocol())) {

      File file = PackageLocator.toFile(url);
      if (!file.exists()) {
        throw new InstantiationException("URL file at location does not exists");
      }
      if (!file.isDirectory()) {
        throw new InstantiationException("URL file at location is not a directory");
      }

      // Check for package metadata pattern
      if (new File(file, "META-INF/dunes-meta-inf.xml").exists()) {
        type = "filesystem";
      }

      //check if we are not in a project
      else if (new File(file, ".o11nproject").exists()) {

        type = "project";

      } else if (new File(file, ".project").exists()) {

        type = "project";

      } else {
        type = "directory";
      }
    } else if ("http".equals(url.getProtocol())) {

      // Any http URL whose name does not end in .package maps to the ejb locator.
      type = "ejb";

    } else {
      throw new InstantiationException("Unable to find any matching locator for URL : " +url);
    }

    return createPackageLocator(type, url);
  }

  public PackageLocator createPackageLocator(String type, URL url) throws InstantiationException {
    Class<?> clazz = getRegisterLocator(type);

    if (clazz != null) {
      try {
        // Every registered class needs a public constructor taking a single URL, since
        // getConstructor finds only public constructors.
        Constructor<?> constructor = clazz.getConstructor(new Class<?>[] { URL.class });
        PackageLocator result = (PackageLocator)constructor.newInstance(new Object[] { url});
        result.setSpecification(specification);
        return result;

      } catch (InstantiationException e) {
        throw e;
      } catch (Exception e) {
        throw new InstantiationException("Unable to create locator for protocol, reason : "+e.getMessage());
      }
    }

    throw new InstantiationException("Protocol not supported");
  }

  public static PackageLocatorFactory newFactory(PackageLocatorSpecification spec) {
    return new PackageLocatorFactory(spec);
  }
}
