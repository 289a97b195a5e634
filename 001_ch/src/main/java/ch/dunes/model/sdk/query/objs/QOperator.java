/*
 * Base for operator nodes, which supply the text their toString prints.
 */
package ch.dunes.model.sdk.query.objs;

public abstract class QOperator extends QElement {
	public abstract String getOperator();

}
