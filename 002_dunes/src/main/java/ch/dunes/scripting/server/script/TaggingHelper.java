package ch.dunes.scripting.server.script;

import ch.dunes.model.tagging.HasTagCondition;
import ch.dunes.model.tagging.Tag;
import ch.dunes.model.tagging.TagQuery;
import ch.dunes.model.type.TypeConverter;

import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Turns script-side tag query arrays into TagQuery objects.
 */
public class TaggingHelper {

  private static final String TAG_VALUE_PROP = "value";
  private static final String TAG_NAME_PROP = "tag";

  private static final String GLOBAL_TAG_PREFIX = ":";

  /**
   * Given the specified script object tries to build a new tag query object.
   * Returns null if the query array is <code>null</code> or empty; throws an
   * IllegalArgumentException if an item is not a valid tag definition.
   */
  public static TagQuery buildTagQueryFromNativeObject(Object[] jsQry) {
    TagQuery tagQuery = null;
    // A null or empty array yields a null query, not an empty one.
    if (!ArrayUtils.isEmpty(jsQry)) {
      tagQuery = new TagQuery();
      for (Object item : jsQry) {
        @SuppressWarnings("unchecked")
        Map<String, Object> tag = (Map<String, Object>) item;
        HasTagCondition cond = buildHasTagCondition(tag);
        if (cond == null) {
          throw new IllegalArgumentException(
              "Could not create tag condition. Provided object. : " + tag);
        }
        tagQuery.has(cond);
      }
    }
    return tagQuery;
  }

  private static HasTagCondition buildHasTagCondition(Map<String, Object> tag) {
    // Extract the (possible normalized) tag name
    String tagName = Tag.normalizeOrFail((String) tag.get(TAG_NAME_PROP));
    if (tagName == null) {
      throw new IllegalArgumentException("Missing or invalid tag name : " + tagName);
    }

    // Check if tag is global and remove global prefix
    boolean isGlobal = tagName.startsWith(GLOBAL_TAG_PREFIX);
    if (isGlobal) {
      // A tag of ":x" becomes a global condition on "x"; a bare ":" leaves an empty name and the
      // method returns null.
      tagName = tagName.substring(GLOBAL_TAG_PREFIX.length());
    }

    // Try to find the optional value property
    String tagValue = null;
    Object value = tag.get(TAG_VALUE_PROP);
    if (value != null && (value instanceof String)) {
      tagValue = (String) value;
    } else if (value != null && !(value instanceof TypeConverter.NullObject)) {
      throw new IllegalArgumentException("Unsupported tag value type." + tag.get(TAG_VALUE_PROP).getClass().getName());
    } else {
      tagValue = null;
    }

    // Check: Fail if tag has no name
    if (StringUtils.isNotEmpty(tagName)) {
      return new HasTagCondition(tagName, tagValue, isGlobal);
    }

    // Null makes the caller reject the whole query.
    return null;
  }
}
