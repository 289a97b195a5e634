package com.vmware.o11n.model.loader;

import ch.dunes.model.IPackageable;

import com.vmware.o11n.model.loader.export.Constants;
import com.vmware.o11n.model.loader.export.ElementImpExpFactory;
import com.vmware.o11n.model.loader.export.IElementImporter;
import com.vmware.o11n.model.loader.export.IMetadataHandler;
import com.vmware.o11n.model.loader.export.filesystem.FilesystemImpExpFactory;
import com.vmware.o11n.model.loader.export.filesystem.PackageImpExp;
import com.vmware.o11n.model.loader.export.filesystem.PackageMetadata;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

/**
 * PackageLocator that knows how to handle a filesystem package. It extends {@link DirectoryPackageLocator} in order to inherit its 
 * filesystem handling capabilities.
 * <p/>
 * Filesystem packages have one top-level directory per element type.
 */
public class PackageLocator_Filesystem extends DirectoryPackageLocator {

  private File packageRoot;

  /**
   * Default constructor taking a package base directory location as URL.
   * 
   * <p>
   * Creating a package locator will fail if the URL protocol is not 'file' or if the file doesn't exists,
   * has no package metadata or is not a directory.
   * </p> 
   * 
   * @param packageUrl
   * 		The package base directory.
   * @throws IOException
   * 		If an IO error occurs accessing the package
   */
  public PackageLocator_Filesystem(URL packageUrl) throws IOException {

    // The superclass constructor runs first, so checks made there happen before the file:,
    // existence, metadata and directory checks below.
    super(packageUrl);
    String protocol = packageUrl.getProtocol();
    if ("file".equals(protocol)) {
      packageRoot = getFile();
      if (!packageRoot.exists()) {
        throw new IOException("File does not exists : "+packageRoot.getAbsolutePath());
      }

      File packageMetadata = new File(packageRoot, "META-INF/dunes-meta-inf.xml");
      if (!packageMetadata.exists()) {
        throw new IOException("Package metadata doesn't exist. It is not valid filesystem package");
      }

      if (packageRoot.isDirectory()) {
        setMode(Mode.directory);
      } else {
        throw new IOException("URL is not a directory :  "+packageRoot.getAbsolutePath());
      }
    } else {
      throw new IOException("Protocol not supported by "+getClass());
    }
  }

  @Override
  public void load(ModuleLoader loader) throws IOException {

    // Element type directories are loaded first and the package itself last, so when
    // registerPackage runs, the package's elements are already in the loader.
    ElementImpExpFactory factory = ElementImpExpFactory.newFilesystemFactory();
    // Step 1: Iterate over each category directory and load its content, recursively.
    for (String elementType:Constants.TYPES){
      loadFromDirectory(loader, new File(packageRoot,elementType), factory);
    }

    // Step 2: Load package 
    loadPackage(loader);

  }

  /**
   * Entry point in order to load a package in the given {@link ModuleLoader}.
   * <p/>
   * The package is read from the root directory.
   * <p/>
   * 
   * @param loader
   * @throws IOException
   */
  protected void loadPackage(ModuleLoader loader) throws IOException {

    // load metadata for package
    IMetadataHandler<ch.dunes.model.pkg.Package> metadata = new PackageMetadata();
    // The metadata is read from the package root itself and not from the patterns in
    // getPackageMetadataPatterns.
    Properties props = metadata.loadMetadataFromLocation(packageRoot, null);// FIXME: ignore for now. iterate packageMetadataPatterns later

    IElementImporter<ch.dunes.model.pkg.Package> importer = new PackageImpExp();
    ch.dunes.model.pkg.Package pakage = importer.loadObjectAtLocation(packageRoot, props);

    loader.registerPackage(pakage, props);
  }


  /**
   * Loads the elements contained in this <code>directory</code> into the given loader.
   * <p/>
   * Each subdirectory is considered a category. A sequence of subdirectories can represent a category path. 
   * For example the categoryPath: 'my/cat/path' can be represented by the following filesystem structure:
   * 'baseDirectory/my/cat/path'.
   * 
   * @param loader
   * 		The module loader being populated.
   * @param directory
   * 		The directory being loaded and populated in the module loader
   * @param factory
   * 		the factory that constructs element exporters and importers: (de)serializing objects to/from the underlying filesystem
   * @throws IOException
   * 		If an IO exception occurs
   */
  protected void loadFromDirectory(ModuleLoader loader, File directory, ElementImpExpFactory factory) throws IOException {

    // An ignored directory is skipped together with everything beneath it.
    if (isFileIgnored(directory)) {
      return;
    }

    File[] children = directory.listFiles();

    // The root category is created even when the directory is missing or cannot be listed, in
    // which case listFiles returns null.
    CategoryFolder rootCategory = createRootCategory(loader, directory);
    if (children != null) {
      for (File child : children) {

        loadFromDirectory(loader, child, rootCategory, factory, true);
      }
    }
  }

  /**
   * @nopublish
   */
  @Override
  protected void doRefresh(ModuleLoader loader, File resource) throws IOException {

    // A changed top-level entry is reloaded whole, but only when its name is an element type.
    // Deeper changes register the parent category's path and reload just that resource.
    File categoryFolder = resource.getParentFile();
    if (categoryFolder.equals(packageRoot)) {

      // This is a top-level category, we must add the whole directory
      if (Constants.TYPES.contains(resource.getName())) {

        loadFromDirectory(loader, resource, new FilesystemImpExpFactory());
      }

    } else {

      // Fetch the category path relative to the package root; its first segment is the element type
      String categoryRelativePath = relativizeFile(packageRoot, categoryFolder);
      // The first segment is the element type, and the remaining segments form the folder path
      // within it. For example "workflow/a/b" gives the type "workflow" and the path "a/b".
      String[] segments = segmentizeFilePath(categoryRelativePath);

      // Skip paths that are not under an element type directory
      if (!Constants.TYPES.contains(segments[0])) { 
        return;
      }

      // Register directories (but won't create one)
      Properties metadata = new Properties();
      // The folder's URI is recorded both as the element origin and as a resource mapping, so that
      // later refreshes can trace the folder back to its directory.
      metadata.setProperty("transient.elementOrigin", categoryFolder.toURI().toString());
      ModuleLoaderHelper.mapElementToResource(metadata, categoryFolder.toURI());


      CategoryFolder category = loader.registerVirtualFolder(segments[0], flattenFilePath(segments, 1, segments.length-1), metadata);

      loadFromDirectory(loader, resource, category, new FilesystemImpExpFactory(), true);
    }
  }

  /**
   * @nopublish
   */
  @Override
  public File save(ModuleLoader loader, IPackageable element, CategoryFolder folder, boolean allowOverwrite) throws IOException {

    throw new UnsupportedOperationException("Saving packages is not yet supported");
  }

  /**
   * @nopublish
   */
  @Override
  protected boolean isFileIgnored(File f) {
    if (super.isFileIgnored(f)) {
      return true;
    }

    // package related 'metadata' files should not be loaded as module elements (those are the element_info.xml files):
    // the underlying exporter should have a look at them instead. 
    if (f.getName().endsWith(".element_info.xml")) {
      return true;
    }

    return false;
  }

  /**
   * Returns the allowed patterns to detect package metadata definition.
   * @return
   * 		the allowed patterns to detect package metadata definition
   */
  public static String[] getPackageMetadataPatterns() {

    return new String[] { "META-INF/dunes-meta-inf.xml" };
  }
}
