/*
 * Binary operator node that prints as (left || right) through the inherited toString.
 */
package ch.dunes.model.sdk.query.objs;

public class QOperatorOr extends QBinaryOperator {

	public QOperatorOr(QElement aLeftElt, QElement aRightElt) {
		super(aLeftElt, aRightElt);
	}

	public String getOperator() {
		return "||";
	}
}
