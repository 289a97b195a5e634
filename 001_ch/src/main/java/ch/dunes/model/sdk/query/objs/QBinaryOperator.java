/*
 * Holds the two child elements of an operator node and prints them in parentheses, with the
 * subclass's getOperator text between them.
 */
package ch.dunes.model.sdk.query.objs;

public abstract class QBinaryOperator extends QOperator {
	private QElement leftElement;
	private QElement rightElement;

	// ------------------------------------------------------------------------
	public QBinaryOperator(QElement aLeftElt, QElement aRightElt) {
		this.leftElement = aLeftElt;
		this.rightElement = aRightElt;
	}

	// ------------------------------------------------------------------------
	public QElement getLeftElement() {
		return this.leftElement;
	}

	// ------------------------------------------------------------------------
	public QElement getRightElement() {
		return this.rightElement;
	}

	// ------------------------------------------------------------------------
	public String toString() {
		// With children printing a and b and an operator text of &&, this gives (a && b); a null
		// child prints as null.
		return "(" + this.leftElement + " " + this.getOperator() + " " + this.rightElement + ")";
	}

}
