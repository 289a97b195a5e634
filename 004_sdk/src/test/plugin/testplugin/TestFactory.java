/*
 * Answers one session's inventory queries by reading the adaptor's shared item map, so every
 * factory of the adaptor sees the same items and the same current names. The overloads taking a
 * QuerySpec delegate to the plain ones; those returning lists cut them down through first.
 */
package testplugin;

import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.PluginExecutionException;
import ch.dunes.vso.sdk.api.QueryResult;
import ch.dunes.vso.sdk.api.query.IQuerySupport;
import ch.dunes.vso.sdk.api.query.QuerySpec;

import java.util.ArrayList;
import java.util.List;

/**
 * The inventory as one session sees it: the items of the adaptor, the relation "children". With a
 * QuerySpec, lists hold their first element only, with the total count of all. The id "sleep"
 * takes five seconds to find.
 */
public class TestFactory implements IPluginFactory, IQuerySupport {

	private final TestAdaptor adaptor;

	TestFactory(TestAdaptor adaptor) {
		this.adaptor = adaptor;
	}

	@Override
	public Object find(String type, String id) {
		// An interrupt during the five-second wait ends the lookup with null, as if the id were
		// unknown.
		if ("sleep".equals(id)) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				return null;
			}
		}
		return adaptor.items.get(id);
	}

	@Override
	public QueryResult findAll(String type, String query) {
		List<Object> found = new ArrayList<Object>();
		for (Item item : adaptor.items.values()) {
			// A null query matches every item, and so does an empty one, since every string
			// contains it. Otherwise the current name is matched, so an item renamed to "x" is
			// found by "x" and no longer by its first name.
			if (query == null || item.getName().contains(query)) {
				found.add(item);
			}
		}
		return new QueryResult(found);
	}

	@Override
	public List findRelation(String parentType, String parentId, String relationName) {
		List<Object> children = new ArrayList<Object>();
		// Only parent "1" has children: every other item, in the map's insertion order, here "2"
		// then "3". Any other parent or relation name gives an empty list.
		if ("children".equals(relationName) && "1".equals(parentId)) {
			for (Item item : adaptor.items.values()) {
				if (!"1".equals(item.getId())) {
					children.add(item);
				}
			}
		}
		return children;
	}

	@Override
	public HasChildrenResult hasChildrenInRelation(String parentType, String parentId, String relationName) {
		// Builds the whole relation only to test whether it is empty, so the answer always agrees
		// with findRelation.
		return findRelation(parentType, parentId, relationName).isEmpty() ? HasChildrenResult.No : HasChildrenResult.Yes;
	}

	/**
	 * "fire-watchers" fires every watcher the adaptor holds, "fail" fails; others are kept.
	 */
	@Override
	public void executePluginCommand(String cmd) throws PluginExecutionException {
		if ("fail".equals(cmd)) {
			throw new PluginExecutionException("command refused");
		} else if ("fire-watchers".equals(cmd)) {
			adaptor.fireWatchers();
		} else {
			adaptor.commands.add(cmd);
		}
	}

	@Override
	public void invalidate(String type, String id) {
		// An id that is not in the inventory makes get return null, and the call then throws
		// NullPointerException.
		adaptor.items.get(id).reset();
	}

	@Override
	public void invalidateAll() {
		for (Item item : adaptor.items.values()) {
			item.reset();
		}
	}

	@Override
	public Object find(String type, String id, QuerySpec qs) {
		return find(type, id);
	}

	@Override
	public QueryResult findAll(String type, String query, QuerySpec qs) {
		return first(findAll(type, query).getElements());
	}

	@Override
	public List findRelation(String parentType, String parentId, String relationName, QuerySpec qs) {
		return first(findRelation(parentType, parentId, relationName)).getElements();
	}

	@Override
	public HasChildrenResult hasChildrenInRelation(String parentType, String parentId, String relationName, QuerySpec qs) {
		return hasChildrenInRelation(parentType, parentId, relationName);
	}

	private static QueryResult first(List all) {
		// Math.min keeps subList in range when the list is empty. With three items this gives a
		// list holding item "1" with total count 3; with none, an empty list with count 0.
		return new QueryResult(new ArrayList<Object>(all.subList(0, Math.min(1, all.size()))), all.size());
	}
}
