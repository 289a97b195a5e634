/*
 * Holds serializable options for importing configuration: whether attribute values are taken over
 * (true by default) and how tags are handled (ImportButPreserveExistingValue by default). The
 * accessors store and return these values without any checks.
 */
package ch.dunes.model.configuration;

import ch.dunes.model.tagging.TagImportMode;

import java.io.Serializable;

public class ConfigurationImportOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Whether attribute values should be imported or ignored */
	private boolean importAttributeValues = true; 
	
	/** How should tags be imported*/
    private TagImportMode tagImportMode = TagImportMode.ImportButPreserveExistingValue;
	
	public void setImportAttributeValues(boolean importAttributeValues) {
		this.importAttributeValues = importAttributeValues;
	}
	
	public boolean getImportAttributeValues() {
		return importAttributeValues;
	}

    public TagImportMode getTagImportMode() {
        return tagImportMode;
    }

    public void setTagImportMode(TagImportMode tagImportMode) {
        this.tagImportMode = tagImportMode;
    }
	
}
