/*
 * Choices for how ImportTagsCommand treats tags; toString returns the display sentence, while
 * name() still gives the constant name.
 */
package ch.dunes.model.tagging;

public enum TagImportMode {
	
	DoNotImport("Do not import tags."),
	ImportAndOverwriteExistingValue("Import tags and overwrite existing values."),
	ImportButPreserveExistingValue("Import tags but preserve existing values."); 
	
	private String display;

	TagImportMode (String display) {
		this.display  = display;
	}
	
	@Override
	public String toString() {
		return display;
	}
	
}
