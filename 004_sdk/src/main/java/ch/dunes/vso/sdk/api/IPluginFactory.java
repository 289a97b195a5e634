package ch.dunes.vso.sdk.api;

import java.util.List;

/**
 * The inventory of a plug-in as one session sees it: finds objects by type and id, by query, and
 * through relations.
 */
public interface IPluginFactory {

	/**
	 * @return the object of the given type and id, or null
	 */
	Object find(String type, String id);

	/**
	 * @return the objects of the given type matching the query
	 */
	QueryResult findAll(String type, String query);

	/**
	 * @return the objects related to the parent through the relation
	 */
	List findRelation(String parentType, String parentId, String relationName);

	HasChildrenResult hasChildrenInRelation(String parentType, String parentId, String relationName);

	void executePluginCommand(String cmd) throws PluginExecutionException;

	/**
	 * Drops what the factory has cached of one object.
	 */
	void invalidate(String type, String id);

	/**
	 * Drops everything the factory has cached.
	 */
	void invalidateAll();
}
