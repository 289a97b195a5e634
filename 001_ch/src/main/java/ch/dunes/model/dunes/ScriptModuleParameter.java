/*
 * Holds one function parameter's name, type, position and description as a mutable, serializable
 * value whose clone copies all four fields into a new instance.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.IParameter;

import java.io.Serializable;

/** our function parameter class */
public class ScriptModuleParameter  implements Serializable, IParameter, Cloneable {

	private static final long serialVersionUID = 1L;
	private String name;
	private String type;
	/**
	 * Set to -1 when the two-argument constructor is used, since it takes no position.
	 */
	private int position;
	private String description;
	
	public ScriptModuleParameter() {
		super();
	}
	
	public ScriptModuleParameter(String n, String t) {
		// Delegates with position -1 and a null description.
		this(-1,n,t, null);
	}

	
	public ScriptModuleParameter(int pos, String n, String t) {
		this(pos,n,t, null);
	}
	public ScriptModuleParameter(int pos, String n, String t, String desc) {
		super();
		position = pos;
		name = n;
		type = t;
		description = desc;
	}
	@Override
	public String getName() {
		return name;
	}
	public int getPosition() {
		return position;
	}

	@Override
	public String getType() {
		return type;
	}
	
	@Override
	public void setName(String string) {
		name = string;
	}
	
	public void setPosition(int i) {
		position = i;
	}
	
	@Override
	public void setType(String string) {
		type = string;
	}
	@Override
	public String getDescription() {
		return description;
	}
	@Override
	public void setDescription(String string) {
		description = string;
	}
	
	
	@Override
	public Object clone () { 
		// The three-argument constructor leaves description null, so it is copied separately on
		// the next line; the copy shares the same String references.
		ScriptModuleParameter result = new ScriptModuleParameter(position, name, type);
		result.setDescription(this.getDescription());
		return result;
	}
}
