/*
 * Searches a module loader and its chain of parents for elements with a given dunes object name
 * that also satisfy the query's element, and returns them in a DunesQueryResult. findElement walks
 * from the given loader up through getParent, and mergeElements adds each match to a table keyed
 * by element id. The first loader that holds an id wins, so a child's element shadows a parent's
 * element with the same id.
 */
package com.vmware.o11n.model.loader;

import ch.dunes.model.IPackageable;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryFormatException;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryElement;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModuleLoaderQueryEngine {

  private static Logger log = LoggerFactory.getLogger(ModuleLoaderQueryEngine.class);

  public DunesQueryResult findElement(ModuleLoader moduleLoader, String dunesObjectName, DunesQuery query) throws DunesQueryFormatException {

    DunesQueryResult result = new DunesQueryResult(new Vector(), 0L);
    Hashtable<String, IPackageable> table = new Hashtable<String, IPackageable>();

    ModuleLoader loader = moduleLoader;
    while (loader != null) {
      mergeElements(table, loader.getAllElements(), dunesObjectName, query);
      loader = loader.getParent();
    }
    Vector<IPackageable> elements = new Vector<IPackageable>(table.values());
    // A negative max count means no limit; with a max of 2 and 5 matches, the vector is cut to 2.
    // Which elements survive follows the Hashtable's iteration order, not loader order.
    if (query.getMaxCount() >= 0 && elements.size() > query.getMaxCount()) {
      elements.setSize((int) query.getMaxCount());
    }
    result.setElements(elements);

    return result;
  }

  private void mergeElements(Hashtable<String, IPackageable> destination, Collection<IPackageable> source, String dunesObjectName, DunesQuery query) throws DunesQueryFormatException {

    for (IPackageable pack : source) {
      if (isMatching(pack,dunesObjectName, query)) {
        // The child loader is merged first, so an id already present is kept and later parent
        // entries are skipped.
        if (destination.get(pack.getId()) == null) {
          destination.put(pack.getId(), pack);
        }
      }
    }
  }

  private boolean isMatching(IPackageable pack, String dunesObjectName, DunesQuery query) throws DunesQueryFormatException {

    // Elements that are not DunesObjects never match, whatever the query.
    if (pack instanceof DunesObject) {
      String don = ((DunesObject)pack).getDunesObjectName();
      if (don.equals(dunesObjectName)) {
        if (matchQuery(pack, query.getQueryElement())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The query element's own rules decide (see QueryElement); a query without element matches every
   * object.
   */
  private boolean matchQuery(IPackageable pack, QueryElement exp) throws DunesQueryFormatException {

    return exp == null || exp.matches(pack);
  }
}
