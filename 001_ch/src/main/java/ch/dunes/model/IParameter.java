/*
 * Describes a named, typed parameter with a description; clone is redeclared public, returning
 * Object, so code outside the class can copy one.
 */
package ch.dunes.model;

public interface IParameter extends Cloneable {

	public void setName(String _name) ;
	
	public String getName() ;

	public void setType(String _type);

	public String getType();

	public void setDescription(String _description);

	public String getDescription();
	
	public Object clone();
}
