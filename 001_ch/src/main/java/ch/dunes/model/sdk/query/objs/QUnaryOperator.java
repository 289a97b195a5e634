/*
 * Holds one child element and prints it in parentheses after the operator text from getOperator.
 */
package ch.dunes.model.sdk.query.objs;

public abstract class QUnaryOperator extends QOperator {
	private QElement element;

	public QUnaryOperator(QElement aLeftElt) {
		this.element = aLeftElt;
	}

	public QElement getQElement() {
		return element;
	}

	public String toString() {
		return "(" + this.getOperator() + " " + element + ")";
	}

}
