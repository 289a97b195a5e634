/*
 * Expression node whose printed operand is <, for example 'a' < 'b'.
 */
package ch.dunes.model.sdk.query.objs;

public class QExpressionStartsWith extends QExpression {

	public QExpressionStartsWith(QElement aName, QElement aValue) {
		super(aName, aValue);
	}

	public String getOperand() {
		return "<";
	}

}
