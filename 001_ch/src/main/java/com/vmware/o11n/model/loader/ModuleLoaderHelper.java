/*
 * Prints a category folder tree as indented text, and keeps a list of resource URIs in an
 * element's metadata Properties under the key "transient.resourceMapping", stored as one
 * space-separated string. mapElementToResource parses the current value, appends the URI and
 * writes the joined string back. extractResourceMappings parses the same value into URI objects.
 * parseResourceMappingsProperty and joinResourceMappings are the inverse pair that both sides rely
 * on.
 */
package com.vmware.o11n.model.loader;

import ch.dunes.model.IPackageable;

import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

public class ModuleLoaderHelper {

  /**
   * Each level indents by seven spaces. A folder line shows its name with "(child folders,
   * elements)" counts, marked [-] for a leaf and [|] otherwise, and its elements follow one level
   * deeper. In recursive mode every child is dumped the same way; otherwise children appear only
   * as one-line [ ] summaries.
   */
  static public void dumpCategoryFolder(PrintStream out, CategoryFolder cat, int indent, boolean recursive) {

    StringBuffer buffer = new StringBuffer();
    for (int i=0; i<indent; i++) {
      buffer.append("       ");
    }
    if (cat.isLeaf()) {
      buffer.append("+-----[-] ");
    } else {
      buffer.append("+-----[|] ");
    }
    buffer.append(cat.getName()+" : "+"("+cat.getChildren().size()+","+cat.getElements().size()+")");
    out.println(buffer);
    for (IPackageable obj : cat.getElements()) { 
      StringBuffer buffer2 = new StringBuffer();
      for (int i=0; i<indent+1; i++) {
        buffer2.append("       ");
      }
      buffer2.append("+----- "+ModuleLoader.computeTypeForElement(obj)+" : "+ModuleLoader.computeNameForElement(obj));
      out.println(buffer2);
    }

    if (recursive) {
      for (CategoryFolder child : cat.getChildren()) {
        dumpCategoryFolder(out, child, indent+1, recursive);
      }
    } else {
      for (CategoryFolder child : cat.getChildren()) {		
        // Reuses the folder header buffer, so it must be emptied first or each child line would
        // start with the parent's header text.
        buffer.setLength(0);
        for (int i=0; i<indent+1; i++) {
          buffer.append("       ");
        }
        buffer.append("+-----[ ] "+child.getName()+" : "+"("+child.getChildren().size()+","+child.getElements().size()+")");
        out.println(buffer);
      }
    }		
  }

  public static void mapElementToResource(Properties elementMetadata, URI resourceUri) {

    String existingMappings = elementMetadata.getProperty("transient.resourceMapping");
    // A missing property starts a fresh list. Duplicates are not checked, so mapping the same URI
    // twice stores it twice.
    List<String> parsedMappings = (existingMappings != null) ? parseResourceMappingsProperty(existingMappings) : new ArrayList<String>();

    parsedMappings.add(resourceUri.toString());
    String result = joinResourceMappings(parsedMappings);

    elementMetadata.setProperty("transient.resourceMapping", result);
  }

  public static Collection<URI> extractResourceMappings(Properties metadata) throws URISyntaxException {

    Collection<URI> mappings = new ArrayList<URI>();
    String existingMappings = metadata.getProperty("transient.resourceMapping");
    if (existingMappings != null) {

      List<String> rawMappings = parseResourceMappingsProperty(existingMappings);
      for (String rawMapping : rawMappings) {

        // The first malformed entry throws URISyntaxException, so no partial collection is
        // returned.
        mappings.add(new URI(rawMapping));
      }
    }

    return mappings;
  }

  private static String joinResourceMappings(Collection<String> parsedMappings) {

    StringBuilder joinedString = new StringBuilder();
    for (String newMapping : parsedMappings) {

      // The separator goes only between entries: ["a","b"] gives "a b", and an empty list gives
      // "".
      if(joinedString.length() != 0) { joinedString.append(' '); }
      joinedString.append(newMapping);
    }

    String result = joinedString.toString();
    return result;
  }

  public static List<String> parseResourceMappingsProperty(String existingMappings) {

    List<String> parsedMappings = new ArrayList<String>();
    // Splitting on single spaces yields empty strings for runs of spaces, e.g. "a  b" gives "a",
    // "", "b"; the trim check drops them.
    String[] split = existingMappings.split(" ");
    for (String splitStr : split) {

      if(splitStr.trim().length() != 0) {
        parsedMappings.add(splitStr.trim());
      }
    }
    return parsedMappings;
  }

}
