/*
 * Converts maps to and from a flat text form in which each entry is a key, an equals marker and a
 * typed string, entries are joined by a separator marker, and the whole is framed by start and end
 * markers. Writing goes through PropertiesWriter, which asks the IObjectConvertor for each value's
 * typed string and escapes it. Reading goes through PropertiesReader, which splits the framed text
 * at top-level separators, unescapes each value and passes its type and text back to the same kind
 * of convertor. A read result is a Hashtable, which cannot hold null values, so entries whose
 * value reads as null are dropped.
 */
package ch.dunes.model.type;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectConvertor;
import ch.dunes.model.IObjectFactory;
import ch.dunes.util.CallTimer;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * 
 * Create table of objects. Result is : #[#name1#=#type#value#+#name2#=#Type2#value#]#
 */
public class PropertiesConvertor extends AbstractAggregationConvertor implements Convertor, Displayable {

  /**
   * Creates an instance using the convertor given to change values to strings and back.
   */
  public PropertiesConvertor(IObjectConvertor convertor) {
    super(convertor);
  }

  /**
   * Creates an instance using the shared TypeConverter for the values.
   * 
   * @see TypeConverter.SharedObjectConvertor
   */
  public PropertiesConvertor() {
    this(new TypeConverter.SharedObjectConvertor());
  }

  /**
   * Returns a Hashtable, or null when the text is not framed by the properties markers.
   */
  public Object toObject(String value, IObjectFactory factory,
      ConvertorContext context) throws ConvertorException {
    PropertiesReader reader = new PropertiesReader(factory, convertor);
    try {
      Object result = reader.read(value, context);
      return result;
    } catch (UnsupportedTypeException e) {
      throw new ConvertorException("Unable to convert Properties, unknown type : "
          + e.getType(), e);
    }
  }

  public void toString(StringBuffer buffer, Object value,
      ConvertorContext context) throws ConvertorException {
    // Any Map is accepted, not just a Hashtable; a value that is not a Map is reported on standard
    // output and written as the "__NULL__" text instead of raising a ConvertorException.
    if (value instanceof Map) {
      toString(buffer, (Map<?, ?>) value, context, null);
    } else {
      System.out.println("Convertion error : " + value + " - "
          + value.getClass() + " Not a properties");
      buffer.append("__NULL__");
    }
  }

  /**
   * Plain holder for one entry's key, type name and value text; the two-argument constructor
   * leaves the value null.
   */
  public static class PropertiesToken {
    public String key = null;

    public String type = null;

    public String value = null;

    public PropertiesToken(String k, String t) {
      this(k, t, null);
    }

    public PropertiesToken(String k, String t, String v) {
      key = k;
      type = t;
      value = v;
    }
  }

  /**
   * Writes the entries of the map. With field names, only those keys are written, in that order,
   * and a key missing from the map is left out; without, every entry is written.
   */
  protected void toString(StringBuffer buffer, Map<?, ?> table,
      ConvertorContext context, List<String> fieldNames) throws ConvertorException {
    try {
      PropertiesWriter writer = new PropertiesWriter(convertor);
      writer.write(table, fieldNames, buffer, context);
    } catch (UnsupportedTypeException e) {
      throw new ConvertorException(
          "Unable to convert Properties, unknown type : " + e.getType(), e);
    }
  }

  /**
   * Holds only the convertor used for the values, so a new writer per call carries no state
   * between maps.
   */
  private static class PropertiesWriter {
    private IObjectConvertor converter;

    public PropertiesWriter(IObjectConvertor converter) {
      this.converter = converter;
    }

    public void write(Map<?, ?> table, List<String> fieldNames, StringBuffer buffer,
        ConvertorContext context) throws UnsupportedTypeException,
        ConvertorException {
      // With field names, the caller's list fixes both which keys are written and their order;
      // otherwise the map's own iteration order is used, which for a Hashtable is not insertion
      // order.
      Collection<?> keys = fieldNames != null ? fieldNames : table.keySet();
      buffer.append(PROPERTIES_START);
      boolean first = true;
      for (Object k : keys) {
        // Testing containsKey rather than the value lets a key mapped to null still be written,
        // using the null marker below.
        if (!table.containsKey(k)) {
          continue;
        }
        Object object = table.get(k);
        String typedString;
        if (object != null) {
          context.addReference(object, table);
          typedString = converter.toTypedString(object, context);
        } else {
          // Null values are written with the generic "Any" type and the null value text; on
          // reading, such an entry becomes null or the null object and is dropped, so the key does
          // not survive a round trip.
          typedString = Type.toTypedStringRepresentation("Any", TypeConverter.NULL_VALUE);
        }
        // The separator goes before every entry but the first, so keys skipped above never leave
        // doubled or trailing separators.
        if (!first) {
          buffer.append(PROPERTIES_SEP);
        }
        first = false;
        buffer.append(String.valueOf(k));
        buffer.append(PROPERTIES_EQUAL);
        // Escaping stops markers inside a scalar value from being read as separators of this
        // table; nested tables and arrays are skipped by depth counting when read.
        buffer.append(aggregator.escapeEncodedString(typedString, object));
      }
      buffer.append(PROPERTIES_END);
    }

  }

  /**
   * Reads properties tables from their string form.
   */
  private static class PropertiesReader {
    private IObjectFactory _factory = null;
    private IObjectConvertor _converter;

    public PropertiesReader(IObjectFactory factory, IObjectConvertor converter) {
      _factory = factory;
      _converter = converter;
    }

    public Object read(String value, ConvertorContext context)
        throws UnsupportedTypeException, ConvertorException {
      // Text that is null, five characters or shorter, or not framed by both markers yields null
      // rather than an exception, and toObject passes that null on.
      if ((value != null) && (value.length() > 5) && value.startsWith(PROPERTIES_START)
          && value.endsWith(PROPERTIES_END)) {
        String content = value.substring(PROPERTIES_START.length(), value.length() - PROPERTIES_END.length());
        Hashtable<String, Object> table = new Hashtable<String, Object>();
        int start = 0;
        // Each pass reads one entry and moves start just past its separator. For content holding
        // entries A and B, the first pass finds the separator after A and reads A; the second
        // finds none, takes the rest as B and moves start past the end, ending the loop. Empty
        // content gives an empty table, and a trailing separator adds no empty entry.
        while (start < content.length()) {
          int sep = findNextSep(content, start);
          int stop = sep != -1 ? sep : content.length();
          appendTableValue(table, content.substring(start, stop), context);
          start = stop + PROPERTIES_SEP.length();
        }
        return table;
      }
      return null;
    }

    /**
     * Returns the index of the next separator outside any nested table or array, or -1.
     */
    private int findNextSep(String value, int start) {
      // deep counts open nested tables and arrays, and a separator counts only at depth zero or
      // below. Start markers are tested first, so at any index the first matching test wins.
      // Example: for an entry whose value is a nested table of two entries, the nested separator
      // is met at depth 1 and skipped, the nested end marker brings depth back to 0, and the next
      // separator is returned.
      int deep = 0;
      for (int index = start; index < value.length(); index++) {
        if (value.startsWith(PROPERTIES_START, index) || value.startsWith(ARRAY_START, index)) {
          deep++;
        } else if (value.startsWith(PROPERTIES_END, index) || value.startsWith(ARRAY_END, index)) {
          deep--;
        } else if (deep <= 0 && value.startsWith(PROPERTIES_SEP, index)) {
          return index;
        }
      }
      return -1;
    }

    /**
     * Reads one "key#=#type#value" entry. An entry whose value reads as null is left out.
     */
    private void appendTableValue(Hashtable<String, Object> table, String entry,
        ConvertorContext context) throws UnsupportedTypeException,
        ConvertorException {
      // Only the first equals marker splits the entry, so the value may itself contain that
      // marker, as nested tables do, while the key cannot.
      int indexEqual = entry.indexOf(PROPERTIES_EQUAL);
      if (indexEqual == -1) {
        throw new ConvertorException("Properties key without value !");
      }
      String key = entry.substring(0, indexEqual);
      Object obj = getObjectFromString(entry.substring(indexEqual + PROPERTIES_EQUAL.length()), context);
      // A key that appears twice keeps its later value, since put overwrites the earlier one.
      if (obj != null && obj != TypeConverter.NULL_OBJECT) {
        table.put(key, obj);
      }
    }

    private Object getObjectFromString(String val, ConvertorContext context)
        throws UnsupportedTypeException, ConvertorException {
      // Unescaping undoes the writer's escaping before the type and value are split apart.
      Type.TypeValueHolder holder = Type.fromTypedStringRepresentation(aggregator.unescapeEncodedString(val));
      if (holder == null) {
        throw new ConvertorException("Properties value without type : " + val);
      }
      String type = holder.type;
      // For a FinderResult value, in any letter case, the type is replaced by the object name
      // taken from the value parsed as a URI; if the value is not a valid URI the error is ignored
      // and the type stays FinderResult.
      if (type.equalsIgnoreCase("FinderResult")) {
        try {
          URI url = new URI(holder.value);
          type = url.getDunesObjectName();
        } catch (MalformedURIException e) {
          IgnoredException.ignore(e);
        }
      }

      // The factory is passed through as given; main reads with a null factory.
      return _converter.toObject(type, holder.value, _factory, context);
    }

  }

  /**
   * Both display methods show the same fixed label whatever the content.
   */
  public String toDisplayValue(String value) {
    return "Properties";
  }

  public String toDisplayValue(Object value) {
    return "Properties";
  }

  /**
   * Builds a test tree: each table below max gets count child tables, each filled one level
   * deeper, and a table at max gets a single value_<level> entry. With max 5 and count 5, one call
   * from level 0 creates 5^5 = 3125 tables at level 5, each holding value_5.
   */
  private static void addPerLevel(Hashtable table, int level, int max,
      int count) {
    if (level >= max) {
      table.put("value_" + level, "final");
    } else {
      for (int entry = 0; entry < count; entry++) {
        Hashtable hash = new Hashtable();
        table.put("level_" + level + "_elm_" + entry, hash);
        addPerLevel(hash, level + 1, max, count);
      }
    }
  }

  /**
   * Times three steps, printing each in milliseconds: building ten such trees under one root
   * (31250 leaf tables), writing the root to text with the default convertor, and reading that
   * text back with a null factory.
   */
  public static void main(String[] args) {
    CallTimer timer = new CallTimer();
    timer.markStart();
    Hashtable rootHash = new Hashtable();
    String name;
    int levelSize = 5;
    int elementPerLevel = 5;
    int rootElementCount = 10;
    for (int root = 0; root < rootElementCount; root++) {
      Hashtable rootOne = new Hashtable();
      name = "name_" + root;
      rootHash.put(name, rootOne);
      addPerLevel(rootOne, 0, levelSize, elementPerLevel);
    }
    timer.markEnd();
    System.out.println(timer.getTotalTime() + " ms to create");

    PropertiesConvertor convertor = new PropertiesConvertor();
    try {
      timer = new CallTimer();
      timer.markStart();
      StringBuffer buffer = new StringBuffer();
      convertor.toString(buffer, rootHash, new ConvertorContext());
      String str = buffer.toString();
      timer.markEnd();
      System.out.println(timer.getTotalTime() + " ms to convert TO string");
      timer = new CallTimer();
      timer.markStart();
      Hashtable ret = (Hashtable) convertor.toObject(str, null,
          new ConvertorContext());
      timer.markEnd();
      System.out.println(timer.getTotalTime() + " ms to convert FROM string");
      System.out.println("");
    } catch (ConvertorException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Prints a table recursively to standard output, delegating arrays to ArrayConvertor and
   * printing other values with their string form; keys are cast to String, so any other key type
   * ends in a ClassCastException.
   */
  public static void dumpTable(Hashtable table) {
    System.out.println("{");
    Enumeration keys = table.keys();
    while (keys.hasMoreElements()) {
      String k = (String) keys.nextElement();
      Object object = table.get(k);
      if (object instanceof Object[]) {
        System.out.print(k + "==");
        ArrayConvertor.dumpArray((Object[]) object);
      } else if (object instanceof Hashtable) {
        System.out.print(k + "==");
        dumpTable((Hashtable) object);
      } else {
        System.out.print(k + "==" + object);
      }
      System.out.println(";");
    }
    System.out.println("}");
  }

}
