package com.vmware.o11n.model.loader;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class PackageLocatorSpecification {

  private final List<String> ignoredResources = new Vector<String>();

  /**
   * Returns all the ignored resource strings.
   * 
   * <p>
   * A resource is ignored by {@link PackageLocatorSpecification#isIgnoredResource(File)} if its name is equal to one of 
   * the strings returned by this method, 
   * or if the string ends with '*' and if the <code>File.getName</code> starts with the string before '*'.
   * </p>
   * 
   * @return the list of default resources to ignore.
   */
  public String[] getIgnoredResources() {

    String[] result = new String[ignoredResources.size()];
    return ignoredResources.toArray(result);
  }

  public void setIgnoredResources(String[] ignoredResources) {

    this.ignoredResources.clear();
    Collections.addAll(this.ignoredResources, ignoredResources);
  }

  public void addIgnoredResources(String value) {

    // Duplicates are skipped, but setIgnoredResources copies the given array as it is.
    if (!ignoredResources.contains(value)) { ignoredResources.add(value); }
  }

  /**
   * A pattern ending in '*' is a name prefix, so "tmp*" ignores "tmp1"; a lone "*" ignores every
   * file. Any other pattern must equal the file name exactly.
   */
  public boolean isIgnoredResource(File f) {

    if (ignoredResources == null || f == null) {
      return false;
    }

    for (String res : ignoredResources) {
      if (res.endsWith("*")) {

        if (f.getName().startsWith(res.substring(0, res.length()-1))) {
          return true;
        }
      } else if (res.equals(f.getName())) {

        return true;
      }
    }

    return false;
  }
}
