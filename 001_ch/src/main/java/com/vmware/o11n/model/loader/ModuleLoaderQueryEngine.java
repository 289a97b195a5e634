package com.vmware.o11n.model.loader;

import ch.dunes.model.IPackageable;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryFormatException;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryElement;
import ch.dunes.query.QueryExpressionLike;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModuleLoaderQueryEngine {

  private static Logger log = LoggerFactory.getLogger(ModuleLoaderQueryEngine.class);

  /**
   * Walks from this loader up through its parents; the first element seen for an id wins, so a
   * child loader shadows its ancestors.
   */
  public DunesQueryResult findElement(ModuleLoader moduleLoader, String dunesObjectName, DunesQuery query) throws DunesQueryFormatException {

    DunesQueryResult result = new DunesQueryResult(new Vector(), 0L);
    Hashtable<String, IPackageable> table = new Hashtable<String, IPackageable>();

    ModuleLoader loader = moduleLoader;
    while (loader != null) {
      mergeElements(table, loader.getAllElements(), dunesObjectName, query);
      loader = loader.getParent();
    }
    result.setElements(new Vector<IPackageable>(table.values()));

    return result;
  }

  private void mergeElements(Hashtable<String, IPackageable> destination, Collection<IPackageable> source, String dunesObjectName, DunesQuery query) throws DunesQueryFormatException {

    for (IPackageable pack : source) {
      if (isMatching(pack,dunesObjectName, query)) {
        if (destination.get(pack.getId()) == null) {
          destination.put(pack.getId(), pack);
        }
      }
    }
  }

  private boolean isMatching(IPackageable pack, String dunesObjectName, DunesQuery query) throws DunesQueryFormatException {

    if (pack instanceof DunesObject) {
      String don = ((DunesObject)pack).getDunesObjectName();
      if (don.equals(dunesObjectName)) {
        if (matchQuery(pack, (QueryElement)query.getQueryElement())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Only LIKE expressions are supported; any other query element matches nothing.
   */
  private boolean matchQuery(IPackageable pack, QueryElement exp) throws DunesQueryFormatException {

    if (exp instanceof QueryExpressionLike) {

      return matchQuery(pack, (QueryExpressionLike)exp);
    }
    return false;
  }

  /**
   * Reads the field through its getter, so a field named "name" calls getName(). Matching ignores
   * case; "*" matches anything, "*x*" means contains, "*x" means ends with, and "x*" means starts
   * with.
   */
  private boolean matchQuery(IPackageable pack, QueryExpressionLike exp) throws DunesQueryFormatException {

    try {
      String methodName = "get"+Character.toUpperCase(exp.getName().charAt(0))+exp.getName().substring(1);
      Method m = pack.getClass().getMethod(methodName,(Class[])null);

      Object value = m.invoke(pack, (Object[])null);
      if (value == null) {
        return false;
      }

      String fieldValue = value.toString().toLowerCase();
      String likeValue = exp.getValue().toString().toLowerCase();

      if (likeValue.equals("*")) {
        return true;
      } else if (likeValue.startsWith("*") && likeValue.endsWith("*")) {
        String check = likeValue.substring(1,likeValue.length()-1);
        return fieldValue.contains(check);
      } else if (likeValue.startsWith("*")) {
        String check = likeValue.substring(1);
        return fieldValue.endsWith(check);
      } else if (likeValue.endsWith("*")) {
        String check = likeValue.substring(0,likeValue.length()-1);
        // A pattern with no '*' at either end falls through and never matches, not even on exact
        // equality.
        return fieldValue.startsWith(check);
      }

    } catch (Exception e) {

      throw new DunesQueryFormatException("Field '"+exp.getName()+"' is not accessible", e);
    }
    return false;
  }
}
