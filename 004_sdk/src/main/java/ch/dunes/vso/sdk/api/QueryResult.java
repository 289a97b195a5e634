package ch.dunes.vso.sdk.api;

import java.util.List;

/**
 * Objects a plug-in finder returns for a query, with the total number of matches (which may be
 * more than the elements returned).
 */
public class QueryResult {

	private List elements;

	private final long totalCount;

	/**
	 * All matches are returned: the total count is the number of elements (0 for null).
	 */
	public QueryResult(List elements) {
		this(elements, elements == null ? 0L : elements.size());
	}

	public QueryResult(List elements, long totalCount) {
		this.elements = elements;
		this.totalCount = totalCount;
	}

	public List getElements() {
		return elements;
	}

	public void setElements(List elements) {
		this.elements = elements;
	}

	public long getTotalCount() {
		return totalCount;
	}
}
