package ch.dunes.model.type;

/**
 * A derived attribute that gives the list of objects related to a value. It is read from
 * "derived-list" entries and is told apart from single derived attributes by its class.
 */
public class TypeDerivedList extends TypeDerivedAttribute {

	public TypeDerivedList(String name, String type, String invocation, String display) {
		super(name, type, invocation, display);
	}
}
