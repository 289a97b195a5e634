/*
 * Binary operator node that prints as (left && right) through the inherited toString.
 */
package ch.dunes.model.sdk.query.objs;

public class QOperatorAnd extends QBinaryOperator {

	public QOperatorAnd(QElement aLeftElt, QElement aRightElt) {
		super(aLeftElt, aRightElt);
	}

	public String getOperator() {
		return "&&";
	}
}
