package ch.dunes.model.type;

/**
 * Type qualifier to link to other services with URI.
 * This is usefull to create UI interface like this : "Pick a customer in list ..."
 * instead of "Pick a object in list ...".
 */
public interface TypeQualifierLink {
	
	/**
	 * Returns the dunes name of linked service.
	 */
	public String getLinkedType ();

}
