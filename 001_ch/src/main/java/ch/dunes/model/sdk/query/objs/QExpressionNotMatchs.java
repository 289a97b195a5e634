/*
 * Expression node whose printed operand is !=, for example 'a' != 'b'.
 */
package ch.dunes.model.sdk.query.objs;

public class QExpressionNotMatchs extends QExpression {

	public QExpressionNotMatchs(QElement name, QElement value) {
		super(name, value);
	}

	public String getOperand() {
		return "!=";
	}
}
