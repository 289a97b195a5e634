/*
 * Single-method predicate over a name string, returning true when it holds.
 */
package ch.dunes.model.tagging;

public interface TagCondition {
	boolean evaluate(String name);
}
