/*
 * Root type of the query tree; each node must define toString.
 */
package ch.dunes.model.sdk.query.objs;

public abstract class QElement {
	public abstract String toString();

}
