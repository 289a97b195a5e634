/*
 * Pairs a name element with a value element and prints both in quotes around the operand text a
 * subclass supplies.
 */
package ch.dunes.model.sdk.query.objs;

public abstract class QExpression extends QElement {
	QElement name;       
	QElement value;

	public QExpression(QElement aName, QElement aValue) {
		this.name = aName;
		this.value = aValue;
	}

	public QElement getName() {
		return name;
	}

	public QElement getValue() {
		return value;
	}

	public abstract String getOperand();

	public String toString() {
		// With name x, value 5 and operand ==, this prints 'x' == '5'.
		return "'" + name + "' " + this.getOperand() + " '" + this.value + "'";
	}

}
