package ch.dunes.model.annotation;

/**
 * List of dunes server type that the VSO model can be mapped to.
 */
public enum VSOServerType {

	/**
	 * Constructor arguments are the human-readable names returned by getDisplayName.
	 */
	SERVER("Server"), PLAYER("Player"), REPOSITORY("Repository");

	private final String displayName;
	
	private VSOServerType(String value){
		this.displayName = value;
	}
	
	public String getDisplayName(){
		return this.displayName;
	}
}
