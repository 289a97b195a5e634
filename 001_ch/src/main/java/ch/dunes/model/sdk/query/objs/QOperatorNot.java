/*
 * Unary operator node that prints as (NOT child) through the inherited toString.
 */
package ch.dunes.model.sdk.query.objs;

public class QOperatorNot extends QUnaryOperator {
	public QOperatorNot(QElement aLeftElt) {
		super(aLeftElt);
	}

	public String getOperator() {
		return "NOT";
	}
}
