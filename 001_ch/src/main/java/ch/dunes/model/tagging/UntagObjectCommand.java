package ch.dunes.model.tagging;

import ch.dunes.util.URI;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class UntagObjectCommand implements IObjectCommand, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds only normalized names; duplicates after normalization collapse into one entry.
	 */
	private Set<String> tags=new HashSet<String>();

	@Override
	public String toString() {
		return "UntagObjectCommand [object=" + objectUri + ", global=" + global
				+ ", tags=" + tags + "]";
	}

	private boolean global = false;
	private URI objectUri;

	public Set<String> getTags() {
		// Returns a sorted copy, so callers see tags in natural order and cannot modify the
		// command.
		return new TreeSet<String>(tags);
	}

	public boolean isGlobal() {
		return global;
	}

	@Override
	public URI getObjectUri() {
		return objectUri;
	}

	/**
	 * Indicates the object to be untagged.
	 * 
	 * @param obj
	 * @return
	 */
	public UntagObjectCommand object(URI obj) {
		this.objectUri = obj;
		return this;
	}

	
	/**
	 * Sets which tags will be removed, given as a set instead of a literal
	 */
	public UntagObjectCommand withTags(Set<String> tags) {
		// Names that normalize to null are dropped silently instead of failing, unlike
		// TagObjectCommand.withTag.
		for(String t:tags){
			String norm = Tag.normalizeOrNull(t);
			if(norm!=null)
				this.tags.add(norm);
		}
		return this;
	}
	/**
	 * Sets which tags will be removed
	 * 
	 * @param tags
	 * @return
	 */
	public UntagObjectCommand withTags(String... tags) {
		for(String t:tags){
			String norm = Tag.normalizeOrNull(t);
			if(norm!=null)
				this.tags.add(norm);
		}
		return this;
	}

	
	
	
	/**
	 * Removes local tags. Calling this method is equivalent to not call
	 * {@link UntagObjectCommand#globally()}
	 * 
	 * @return
	 */
	public UntagObjectCommand privately() {
		this.global = false;
		return this;
	}

	/**
	 * Removes global tags
	 * 
	 * @return
	 */
	public UntagObjectCommand globally() {
		this.global = true;
		return this;
	}

	public UntagObjectCommand withTagLiteral(String tagLiteral){
		// Decodes the literal into tag names and passes them through the same normalization as
		// withTags.
		return this.withTags(Tag.decode(tagLiteral).toArray(new String[0]));
	}

}
