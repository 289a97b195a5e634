package ch.dunes.model.tagging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Tag definition - a normalized tag name and a global flag.
 * 
 * A tag can be attached to any domain specific object.
 */
public final class Tag implements Serializable  {

	public static final int TAG_NAME_MAX_LENGTH = 64;
	public static final int TAG_NAME_MIN_LENGTH = 3;
	private static final Pattern SPACE = Pattern.compile("\\s+", Pattern.MULTILINE | Pattern.DOTALL);
	
	private static final long serialVersionUID = -3732743528784357548L;
	private final String name;
	private final boolean global;
	
	/**
	 * The value argument is not stored; a Tag keeps only the name and global flag.
	 */
	public Tag (String name, String value, boolean global) {
		this.name = normalizeOrFail(name); 
		this.global = global;
	}
	
	public Tag (String name, boolean global) {
		this(name, null, global);
	}
	
	public String getName() {
		return name;
	}
	
	public boolean isGlobal() {
		return global;
	}

	public static String normalizeOrNull(String s) {
		if (StringUtils.isEmpty(s)) {
			return null;
		}

		// trim
		s = StringUtils.trim(s);
		
		// check length
		if (s.length() < TAG_NAME_MIN_LENGTH || s.length() > TAG_NAME_MAX_LENGTH) {
			return null;
		}
		
		// check for whitespace characters
		if (SPACE.matcher(s).find()) {
			return null;
		}

		return s;
	}

	/**
	 * Decode a tag literal  into a list of tag names.
	 * 
	 * @param tagLiteral
	 *        Tag names separated by whitespace characters.
	 *        Can be <tt>null</tt>.
	 * @return
	 *        a list - never <tt>null</tt>. In case
	 *        the param 'tagLiteral' was null, an empty list is returned.
	 */
	public static List<String> decode (String tagLiteral) {
		if (tagLiteral == null) {
			return new ArrayList<String>(1);
		}
		// Leading whitespace yields an empty first name: " a b" gives ["", "a", "b"]; the list is
		// fixed-size.
		return Arrays.asList(tagLiteral.split("\\s+"));
	}

	public static String normalizeOrFail(String s) {
		String res = normalizeOrNull(s);
		if (res == null) {
			throw new IllegalArgumentException(""
					+ "'"+s+"' is not a valid tag name. Valid tag name does not contain "
					+ "whitespace characters and must be at least "
					+ TAG_NAME_MIN_LENGTH+ " characters long and less than "
					+ TAG_NAME_MAX_LENGTH+ " characters."
				);
		}
		return res; 
	}
	
	public static String stringify (TagInstance tagInstance) {
		return stringify(tagInstance.getTag().getName(), tagInstance.getValue());
	}


	public static TagInstance destringify(String stringifiedTag) {
		int endMeta = stringifiedTag.indexOf("]");
		String indexOfValue = stringifiedTag.substring(1, (endMeta));
		// The bracketed number is the name length; -1 means no value, so the rest is all name.
		int index = Integer.valueOf(indexOfValue);
		if (index > 0) {
			// Example: "[3]envprod" gives name "env" and value "prod"; the global flag is lost and
			// set to false.
			Tag tag = new Tag(stringifiedTag.substring(endMeta+1, endMeta+1+index) ,false);
			return new TagInstance(tag, stringifiedTag.substring(endMeta+1+index), null, null);
		} else {
			Tag tag = new Tag(stringifiedTag.substring(endMeta+1), false);
			return new TagInstance(tag, null, null, null);
		}
	}


	public static String stringify (String name, String value) {

		if (StringUtils.isNotBlank(value)) {
			// The name length is stored so that a value can hold any characters; a blank value
			// takes the "[-1]" form.
			return "[" + name.length() + "]" + name + value;
		} else {
			return "[-1]" + name;
		}
	}
	
}
