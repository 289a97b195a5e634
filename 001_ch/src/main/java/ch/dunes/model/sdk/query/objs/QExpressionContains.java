/*
 * Expression node whose printed operand is <>, for example 'a' <> 'b'.
 */
package ch.dunes.model.sdk.query.objs;

public class QExpressionContains extends QExpression {

	public QExpressionContains(QElement aName, QElement aValue) {
		super(aName, aValue);
	}

	public String getOperand() {
		return "<>";
	}
}
