/*
 * Escapes and unescapes the '#X#' separator markers inside element strings, so a value containing
 * a marker is not split when an enclosing aggregate is parsed. Escaping inserts one backslash
 * after the leading '#' of every marker and unescaping removes one, so nested levels stay
 * distinct. Both directions skip whole aggregates: arrays, collections, maps and container typed
 * values on the way out, and strings framed by a start marker and its paired end marker on the way
 * in. Nested aggregates therefore keep their raw markers for depth counting.
 */
package ch.dunes.model.type;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All string operations for the Any (pojo) types. All sort of necessary replacements, as well as the composite types identifiers requirements.
 *
 */
public class AggregationTools
{ 
	private HashMap<Character, Pattern[]> escapeUnescapePatterns = new HashMap<Character , Pattern[]>();
	private Character[] argumentSeparators;
	private LinkedHashMap<String, String> compositeQualifiers;
	
	public AggregationTools(Character[] argumentSeparators, LinkedHashMap<String, String> compositeQualifiers) {
		this.argumentSeparators = argumentSeparators;
		this.compositeQualifiers = compositeQualifiers;
		for (Character argumentSeparator : argumentSeparators) {
			// Per separator, the escape pattern matches '#', zero or more backslashes, the
			// separator and '#'; the unescape pattern requires at least one backslash, so markers
			// that were never escaped are left alone.
			Pattern escape = Pattern.compile("\\#\\\\*\\" + argumentSeparator + "\\#");
			Pattern unescape = Pattern.compile("\\#\\\\+\\" + argumentSeparator + "\\#");
			Pattern[] result = new Pattern[]{escape , unescape};
			escapeUnescapePatterns.put(argumentSeparator , result);
		}
	}
	
	private String doEscapeEncodedString(String source, Character argumentSeparator)
	{
		Pattern p = escapeUnescapePatterns.get(argumentSeparator)[0];
		Matcher m = p.matcher(source);
		m.reset();
		boolean result = m.find();
		if (!result)
			return source;
		else
		{
			StringBuilder sb = new StringBuilder();
			
			int current = 0;
			do
			{
				sb.append(source.substring(current, m.start()));
				String candidate = m.group();
				// Keeps the backslashes and the separator but drops the trailing '#', then adds
				// one backslash: '#;#' becomes '#\;' and '#\;#' becomes '#\\;'.
				candidate = "#\\" + candidate.substring(1,candidate.length() -1);
				sb.append(candidate); 
				// Resuming at the trailing '#' rather than after it lets two markers that share a
				// '#' both match, and that '#' is then copied from the source by the next append:
				// '#;#;#' becomes '#\;#\;#'.
				current = m.end()-1;
				result = m.find(m.end()-1);
			}
			while (result);

			sb.append(source.substring(current));

			return sb.toString();
		}
	}

	public String escapeEncodedString(String source, Object object)
	{
		if (source == null)
		{
			return null;
		}
		if (isAggregationObject(object)) {
			return source; //No escaping for java POJO Aggregation Objects
		}
		String result = source;
		for (Character argumentSeparator : argumentSeparators) {
			result = doEscapeEncodedString(result, argumentSeparator);
		}

		if (result == source)
			return source;
		else
			return result;
	}
	
	private String doUnescapeEncodedString(String source, Character argumentSeparator)
	{
		Pattern p = escapeUnescapePatterns.get(argumentSeparator)[1];
		Matcher m = p.matcher(source);
		m.reset();
		boolean result = m.find();
		if (!result)
			return source;
		else
		{
			StringBuilder sb = new StringBuilder();
			int current = 0;
			do
			{
				sb.append(source.substring(current, m.start()));
				String candidate = m.group();
				// Drops the leading '#' and one backslash, then the trailing '#', which the next
				// copy restores: '#\\;#' becomes '#\;#'.
				candidate = "#" + candidate.substring(2,candidate.length() -1);
				sb.append(candidate); 
				current = m.end()-1;
				result = m.find(m.end()-1);
			}
			while (result);

			sb.append(source.substring(current));
			
			return sb.toString();
		}
	}
	
	public String unescapeEncodedString(String source)
	{
		String result = source;
		if (isAggregationStringRepresentation(source)) {
			return source; //No parsing and unescaping for Java POJO Aggregation Strings
		}
		for (Character argumentSeparator : argumentSeparators) {
			result = doUnescapeEncodedString(result, argumentSeparator);
		}
		if (source == result)
			return source;
		else
			return result;
	}
	
	private boolean isAggregationStringRepresentation(String source) {
		// Readers pass typed strings, "type#value"; the markers frame the value part.
		if (source != null && source.indexOf('#') > 0) {
			// Only the part after the first '#' is tested, and only when that '#' is not the first
			// character, so a bare '#{#...#}#' is checked as it stands.
			source = source.substring(source.indexOf('#') + 1);
		}
		// Six characters is the shortest framed string: a start and an end marker with nothing
		// between them.
		if (source == null || source.length()<6) {
			return false;
		}
		String prefix = source.substring(0, 3);
		String checkedSuffix = compositeQualifiers.get(prefix);
		if (checkedSuffix == null) {
			return false;
		}
		String suffix = source.substring(source.length() -3);
		return checkedSuffix.equals(suffix);
	}
	
	private boolean isAggregationObject(Object source) {
		if (source instanceof Object[] || source instanceof Collection || source instanceof Map) {
			return true;
		}
		if (source instanceof Type.TypeValueHolder) {
			Type.TypeValueHolder typedValue = (Type.TypeValueHolder) source;
			return Type.isContainer(typedValue.type);
		} 
		return false;
	}
}
