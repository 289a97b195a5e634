/*
 * Sortable, serializable tag filter holding a normalized tag name, an optional value and a global
 * flag.
 */
package ch.dunes.model.tagging;

import java.io.Serializable;

public class HasTagCondition implements Comparable<HasTagCondition>, Serializable {

	
	private String tag;
	private boolean global;
	private String value;
	
	public HasTagCondition (String tagName, String value, boolean isGlobal) {
		// Throws IllegalArgumentException for names under 3 or over 64 characters or containing
		// whitespace.
		this.tag = Tag.normalizeOrFail(tagName);
		this.value = value;
		this.global = isGlobal;
	}
	
	public boolean isGlobal() {
		return global;
	}
	
	public void setGlobal(boolean global) {
		this.global = global;
	}
	
	public String getTag() {
		return tag;
	}
	
	public void setTag(String tag) {
		this.tag = Tag.normalizeOrFail(tag);
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Orders by tag, then by value, ignoring case; the global flag is not compared, so two
	 * conditions that differ only there compare as 0.
	 */
	@Override
	public int compareTo(HasTagCondition other) {
		
		int result = nullSafeStringComparator(this.tag, other.tag);
		if (result != 0) {
			return result;
		}
		return nullSafeStringComparator(this.value, other.value);
	}
	
    private static int nullSafeStringComparator(final String one, final String two) {
        // When exactly one side is null, null sorts first; for example (null, "abc") gives -1.
        if (one == null ^ two == null) {
            return (one == null) ? -1 : 1;      
        }   
        if (one == null && two == null) {
            return 0;
        }   
        return one.compareToIgnoreCase(two);
    }
	
    @Override
    public String toString() {
    	return String.format("{tag: %s, value:%s, isGlobal:%s}", this.tag, this.value, this.global);
    }
	
}
