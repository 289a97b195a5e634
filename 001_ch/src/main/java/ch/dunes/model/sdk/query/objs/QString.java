/*
 * Leaf node wrapping a plain string, which toString returns unchanged, without quotes.
 */
package ch.dunes.model.sdk.query.objs;

public class QString extends QElement {

	private String value;

	public QString(String aValue) {
		value = aValue;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return value;
	}

}
