package ch.dunes.model.annotation;

/**
 * The Enum VSOServerMode.
 */
public enum VSOServerMode {
	/**
	 * Each constant carries the display name passed here; the annotation default allows all three
	 * modes.
	 */
	SERVER("Server"), PLAYER("Player"), REPOSITORY("Repository");
	

/** The display name. */
private final String displayName;

	/**
	 * Instantiates a new vSO server mode.
	 * 
	 * @param value
	 *            the value
	 */
	private VSOServerMode(String value) {
		this.displayName = value;
	}

	/**
	 * Gets the display name.
	 * 
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}
}
