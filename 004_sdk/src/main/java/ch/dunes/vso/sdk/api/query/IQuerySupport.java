package ch.dunes.vso.sdk.api.query;

import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.QueryResult;

import java.util.List;

/**
 * Plug-in factory that takes the client's {@link QuerySpec} along with its inventory requests.
 */
public interface IQuerySupport {

	Object find(String type, String id, QuerySpec qs);

	QueryResult findAll(String type, String query, QuerySpec qs);

	List findRelation(String parentType, String parentId, String relationName, QuerySpec qs);

	HasChildrenResult hasChildrenInRelation(String parentType, String parentId, String relationName, QuerySpec qs);
}
