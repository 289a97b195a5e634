/*
 * Collects tags to import, each tying a normalized tag name, a value and a global flag to an
 * object URI, together with a TagImportMode; addTag returns the command, so calls can be chained.
 */
package ch.dunes.model.tagging;

import ch.dunes.util.URI;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class ImportTagsCommand implements Serializable {

    private static final long serialVersionUID = -1L;
	/**
	 * TagData does not override equals or hashCode, so adding the same tag for the same object
	 * twice keeps two entries.
	 */
	private Set<TagData> tags = new HashSet<TagData>();
	/**
	 * Null until setImportMode is called.
	 */
	private TagImportMode importMode;

	public Set<TagData> getTags() {
		return tags;
	}

	@Override
	public String toString() {
		return "ImportTagsCommand [tags=" + tags + ", importMode="+ this.importMode + "]";
	}

	public ImportTagsCommand addTag (URI objUri, String tagName, String value, boolean global) {
		// Rejects invalid names with IllegalArgumentException before anything is added.
		String norm = Tag.normalizeOrFail(tagName);
		TagData tag = new TagData(norm, objUri);
		tag.setValue(value);
		tag.setGlobal(global);
		this.tags.add(tag);
		return this;
	}

	public TagImportMode getImportMode() {
		return importMode;
	}

	public void setImportMode(TagImportMode importMode) {
		this.importMode = importMode;
	}

	/**
	 * Inner (non-static) class, so each instance is tied to an enclosing ImportTagsCommand.
	 */
	public class TagData implements Serializable {
		
	    private static final long serialVersionUID = 1L;
		private String tag;
		private String value;
		private boolean global;
		private URI objectUri;
		
		public TagData(String tag, URI objectUri) {
			this.tag = tag;
			this.objectUri = objectUri;
		}

		public String getTag() {
			return tag;
		}
		
		public String getValue() {
			return value;
		}
		
		public void setValue(String value) {
			this.value = value;
		}
		
		public boolean isGlobal() {
			return global;
		}
		
		public void setGlobal(boolean global) {
			this.global = global;
		}
		
		public URI getObjectUri() {
			return objectUri;
		}
	}
	
	
}
