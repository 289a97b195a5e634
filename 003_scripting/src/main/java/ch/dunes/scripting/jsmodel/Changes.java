/*
 * Holds a target name paired with a value, both set once at construction and then only read.
 */
package ch.dunes.scripting.jsmodel;

public class Changes {

	private String target;
	
	private Object value;

	public Changes(String tar, Object val) {
		target = tar;
		value = val;
	}

	public String getTarget() {
		return target;
	}


	public Object getValue() {
		return value;
	}
	
}
