package com.vmware.o11n.model.loader;

import ch.dunes.model.IPackageable;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * The package locator is responsible to load and save packages.
 */
public abstract class PackageLocator {

  /**
   * The constant names are used as written, misspelling included.
   */
  public static enum Mode { directory, filePacakge }

  private URL location;
  private boolean readOnly;
  private Mode mode;
  private PackageLocatorSpecification specification;

  public PackageLocator(URL location) throws IOException {

    this.location = location;
  }

  public URL getLocation() {
    return location;
  }

  /**
   * The local file of a file URL, with its escapes decoded (a space written as %20); a URL that is
   * no valid file URI gives its path as written.
   */
  public static File toFile(URL url) {
    try {
      return new File(url.toURI());
    } catch (URISyntaxException | IllegalArgumentException e) {
      return new File(url.getFile());
    }
  }

  public void setLocation(URL location) {
    this.location = location;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public Mode getMode() {
    return mode;
  }

  public void setMode(Mode mode) {
    this.mode = mode;
  }

  /**
   * Concrete locators fill the given loader with the elements found at the location.
   */
  public abstract void load(ModuleLoader loader) throws IOException;

  public abstract File save(ModuleLoader loader, IPackageable element, CategoryFolder cat, boolean allowOverwrite) throws IOException;

  public PackageLocatorSpecification getSpecification() {
    return specification;
  }

  public void setSpecification(PackageLocatorSpecification specification) {
    this.specification = specification;
  }

  /**
   * Without a specification nothing is ignored.
   */
  protected boolean isFileIgnored(File f) {

    if (specification == null) {
      return false;
    }

    return specification.isIgnoredResource(f);
  }

  /**
   * Reloads the given changed resource into the loader.
   * @param loader
   * @param changedResource
   */
  public abstract void refresh(ModuleLoader loader, URI changedResource) throws IOException;
}
