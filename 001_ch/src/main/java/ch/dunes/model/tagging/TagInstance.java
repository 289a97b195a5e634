/*
 * Immutable link of a Tag and an optional value to a referenced object, kept as a URI string and a
 * type name; Builder assembles one from a raw name and a URI.
 */
package ch.dunes.model.tagging;

import ch.dunes.util.URI;

import java.io.Serializable;

/**
 * Tag instance - this associates a tag and a value to a domain object.
 */
public final class TagInstance implements Serializable {

    private static final long serialVersionUID = 1L;
	private final Tag		tag;
	private final String 	value;
	private final String 	refObjUri;
	private final String 	refObjType;

	public TagInstance (Tag tag, String value, String refObjUri, String refObjType) {
		this.tag = tag;
		this.value = value;
		this.refObjUri = refObjUri;
		this.refObjType = refObjType;
	}

	public String getValue() {
		return value;
	}

	public Tag getTag() {
		return tag;
	}

	public String getRefObjUri() {
		return refObjUri;
	}

	public String getRefObjType() {
		return refObjType;
	}

	public static class Builder {

		/**
		 * global defaults to false and value to null when they are not set.
		 */
		private String name; private String value; private boolean global; private URI refObjUri;

		public Builder(String name) {
			this.name = name;
		}

		public Builder value(String value) { this.value = value; return this; }

		public Builder global (boolean global) { this.global = global; return this; }

		public Builder objectUri(URI uri) {  this.refObjUri = uri; return this; }


		/**
		 * new Tag normalizes the name and throws IllegalArgumentException if it is invalid;
		 * without an objectUri both reference fields stay null, otherwise the type comes from
		 * getDunesObjectName.
		 */
		public TagInstance build() {
			Tag tag = new Tag(name, global);
			String objUri = null;
			String objType = null;
			if (refObjUri != null) {
				objUri = refObjUri.toString();
				objType = refObjUri.getDunesObjectName();
			}
			return new TagInstance(tag, value, objUri, objType);
		}
	}
}
