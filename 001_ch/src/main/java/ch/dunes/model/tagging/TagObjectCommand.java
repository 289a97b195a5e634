package ch.dunes.model.tagging;

import ch.dunes.util.URI;

import java.io.Serializable;

/**
 * Command that tags an object with some literal tags.
 * 
 *
 */
public class TagObjectCommand implements IObjectCommand,Serializable{
	private static final long serialVersionUID = -2310572198581985945L;
	

	@Override
	public String toString() {
		return "TagObjectCommand [objects=" + objectUri + ", global=" + global + ", "+
						"tag " + tag + "=" + value + " ]";
	}

	private String tag;
	private String value;
	private boolean global=false;
	private URI objectUri;
	
	
	public String getTag() {
		return tag;
	}
	
	public String getValue() {
		return value;
	}
	
	public boolean isGlobal() {
		return global;
	}
	
	
	@Override
	public URI getObjectUri() {
		return objectUri;
	}

	/**
	 * Indicates the object to be tagged.
	 * @param obj
	 * @return
	 */
	public TagObjectCommand object(URI obj){
		this.objectUri=obj;
		return this;
	}
	
	/**
	 * Sets which tag will be set 
	 * @param tag
	 * @return
	 */
	public TagObjectCommand withTag(String tag){
		// The tag is stored normalized; an input that cannot be normalized makes normalizeOrFail
		// reject it here rather than when the command runs.
		String norm=Tag.normalizeOrFail(tag);
		this.tag=norm;
		return this;
	}
	/**
	 * Sets the tag value
	 * @param value
	 * @return
	 */
	public TagObjectCommand withTagValue(String value){
		// Stored as given, without normalization; null is allowed.
		this.value=value;
		return this;
	}
	
	/**
	 * Creates a local tag. Calling this method is equivalent to not
	 * call {@link TagObjectCommand#globally()}
	 * @return
	 */
	public TagObjectCommand privately(){
		this.global=false;
		return this;
	}
	
	/**
	 * Creates a global tag
	 * @return
	 */
	public TagObjectCommand globally(){
		this.global=true;
		return this;
	}

}
