package testplugin;

import java.io.Serializable;

/**
 * An object of the test plug-in's inventory (type "Item", script object "TestItem"). Renaming it
 * fires the trigger "ItemChanged" of its id; invalidating it gives it back its first name.
 */
public class Item implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final String firstName;
	private String name;
	private transient TestAdaptor adaptor;

	/**
	 * The script constructor: an item outside the inventory.
	 */
	public Item(String id, String name) {
		this(id, name, null);
	}

	Item(String id, String name, TestAdaptor adaptor) {
		this.id = id;
		this.firstName = name;
		this.name = name;
		this.adaptor = adaptor;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void rename(String newName) {
		name = newName;
		if (adaptor != null) {
			adaptor.pushTrigger(id, "ItemChanged");
		}
	}

	void reset() {
		name = firstName;
	}
}
