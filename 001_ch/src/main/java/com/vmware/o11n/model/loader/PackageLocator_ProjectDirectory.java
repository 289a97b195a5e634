/*
 * Loads and saves elements in a project directory marked by a .o11nproject file or an Eclipse
 * .project file. load reads the project information, then loads each listed top-level folder
 * recursively as its own root category. Last, it loads the project root's direct entries without
 * recursing. save writes an element under the subdirectory for its type, followed by the relative
 * path of its folder. doRefresh reloads only the part of the tree that a changed resource touches.
 */
package com.vmware.o11n.model.loader;

import ch.dunes.model.IPackageable;

import com.vmware.o11n.model.loader.export.ElementImpExpFactory;
import com.vmware.o11n.model.loader.export.FileNameHelper;
import com.vmware.o11n.model.loader.export.IElementExporter;
import com.vmware.o11n.model.loader.project.ProjectInformation;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class PackageLocator_ProjectDirectory extends DirectoryPackageLocator {

  /** The directories of the project whose content is loaded, each as a root of its own */
  private static final List<String> FOLDERS = Arrays.asList("modules", "resources", "config", "rules", "webviews");

  private final ProjectInformation projectInfo = new ProjectInformation();

  public PackageLocator_ProjectDirectory(URL location) throws IOException {

    super(location);
  }

  @Override
  public File save(ModuleLoader loader, IPackageable element, CategoryFolder folder, boolean allowOverwrite) throws IOException {

    // Elements with no subdirectory for their type are not written, and null is returned.
    String subDir = FileNameHelper.getSubDirectoryForElement(element);
    if (subDir != null) {

      ElementImpExpFactory factory = ElementImpExpFactory.newFactory();
      IElementExporter<IPackageable> exporter = factory.getExporter(element);
      File dir = new File(getFile(), subDir);
      // E.g. subdirectory S and folder relative path a/b write into <project>/S/a/b.
      dir = new File(dir, folder.getRelativePath());
      return exporter.exportObjectInDirectory(element, dir, allowOverwrite);
    }

    return null;
  }

  @Override
  public void load(ModuleLoader loader) throws IOException {

    ElementImpExpFactory factory = ElementImpExpFactory.newFactory();

    File info = new File(getFile(),".o11nproject");
    File infoEclipse = new File(getFile(), ".project");

    // The native project file takes precedence over an Eclipse one. With neither, load fails
    // before anything is registered.
    if (info.exists()) {

      projectInfo.loadXml(info.toURL());
    } else if (infoEclipse.exists()) {

      projectInfo.loadFromEclipseProjectFile(infoEclipse);
    } else {
      throw new IOException("Project file infromation not found");
    }

    for (String folder : FOLDERS) {
      // A listed folder that does not exist gives a null listing, so only its root category is
      // registered.
      loadInDirectory(loader, new File(getFile(), folder), factory, true);
    }

    // Top-level entries of the project, not recursive
    loadInDirectory(loader, getFile(), factory, false);
  }

  private void loadInDirectory(ModuleLoader loader, File dir, ElementImpExpFactory factory, boolean recursive) throws IOException {

    File[] fs = dir.listFiles();
    CategoryFolder rootCategory = createRootCategory(loader, dir);
    if (fs != null) {
      for (File file : fs) {
        loadFromDirectory(loader, file,  rootCategory, factory, recursive);
      }
    }
  }

  /**
   * The project directory is loaded again whole, a top-level directory as its root, a top-level file
   * into the project's root; deeper, the parent folder is registered again under the root of its
   * top-level directory and the changed file or directory is loaded into it.
   * @nopublish
   */
  @Override
  protected void doRefresh(ModuleLoader loader, File resource) throws IOException {

    ElementImpExpFactory factory = ElementImpExpFactory.newFactory();
    String[] segments = segmentizeFilePath(relativizeFile(getFile(), resource));
    // Compared as absolute files, so a relative and an absolute path to the project root both
    // reload the whole project.
    if (resource.getAbsoluteFile().equals(getFile().getAbsoluteFile())) {
      load(loader);
    } else if (segments.length == 1) {
      if (FOLDERS.contains(segments[0])) {
        loadInDirectory(loader, resource, factory, true);
      } else {
        loadFromDirectory(loader, resource, createRootCategory(loader, getFile()), factory, false);
      }
    } else if (FOLDERS.contains(segments[0])) {
      CategoryFolder category = loader.registerVirtualFolder(segments[0], flattenFilePath(segments, 1, segments.length - 2),
          createFolderMetadata(resource.getParentFile()));
      loadFromDirectory(loader, resource, category, factory, true);
    }
  }
}
