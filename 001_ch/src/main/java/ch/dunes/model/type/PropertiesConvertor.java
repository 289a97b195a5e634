package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;
import ch.dunes.util.CallTimer;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 
 * Create table of objects. Result is : #[#name1#=#type#value#+#name2#=#Type2#value#]#
 */
public class PropertiesConvertor implements Convertor, Displayable {
  private static final String START = "#[#";

  private static final String END = "#]#";

  private static final String EQUAL = "#=#";

  private static final String SEP = "#+#";

  private static final String TYPESEP = "#";

  public Object toObject(String value, IObjectFactory factory,
      ConvertorContext context) throws ConvertorException {
    PropertiesReader reader = new PropertiesReader(factory);
    try {
      Object result = reader.read(value, context);
      return result;
    } catch (UnsupportedTypeException e) {
      throw new ConvertorException("Unable to convert Array, unknown type : "
          + e.getType());
    }
  }

  public void toString(StringBuffer buffer, Object value,
      ConvertorContext context) throws ConvertorException {
    if (value instanceof Hashtable) {
      Hashtable table = (Hashtable) value;
      try {
        PropertiesWriter writer = new PropertiesWriter();
        writer.write(table, buffer, context);
      } catch (UnsupportedTypeException e) {
        throw new ConvertorException(
            "Unable to convert Properties, unknown type : " + e.getType());
      }

    } else {
      System.out.println("Convertion error : " + value + " - "
          + value.getClass() + " Not a properties");
      buffer.append("__NULL__");
    }
  }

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

  private static class PropertiesWriter {

    public void write(Hashtable table, StringBuffer buffer,
        ConvertorContext context) throws UnsupportedTypeException,
        ConvertorException {
      buffer.append(START);
      Enumeration keys = table.keys();
      while (keys.hasMoreElements()) {
        String k = (String) keys.nextElement();
        Object object = table.get(k);
        context.addReference(object, table);
        String type = TypeConverter.getSharedConverter()
            .getBestMatchingTypeForObject(object);
        if (type == null) {
          type = "Any";
        }

        if (type == null) {
          throw new UnsupportedTypeException(
              "Map is unable to convert object value of class : "
                  + object.getClass());
        }

        buffer.append(k);
        buffer.append(EQUAL);
        buffer.append(type + TYPESEP);
        TypeConverter.getSharedConverter().toString(buffer, type, object,
            context);
        if (keys.hasMoreElements()) {
          buffer.append(SEP);
        }
      }
      buffer.append(END);
    }

  }

  /**
   * Reads properties tables from their string form.
   */
  private static class PropertiesReader {
    private IObjectFactory _factory = null;

    public PropertiesReader(IObjectFactory factory) {
      _factory = factory;
    }

    public Object read(String value, ConvertorContext context)
        throws UnsupportedTypeException, ConvertorException {
      if ((value != null) && (value.length() > 5) && value.startsWith(START)
          && value.endsWith(END)) {
        Hashtable ret = (Hashtable) readString(value, context);
        if (ret != null) {
          return ret;
        }
      }
      return null;
    }

    private int findNextEnd(String value, int start) {
      int deep = 0;
      for (int index = start; index < value.length(); index++) {
        if (value.regionMatches(index, START, 0, START.length())) {
          deep++;
        } else if (value.regionMatches(index, END, 0, END.length())) {
          deep--;
          if (deep < 0) {
            return index + END.length();
          }
        }
      }
      return -1;
    }

    private int findNextSep(String value, int start) {
      int deep = 0;
      for (int index = start; index < value.length(); index++) {
        if (value.regionMatches(index, START, 0, START.length())) {
          deep++;
        } else if (value.regionMatches(index, END, 0, END.length())) {
          deep--;
          if (deep < 0) {
            return -1;
          }
        } else if (value.regionMatches(index, SEP, 0, SEP.length())) {
          if (deep <= 0) {
            return index;
          }
        }
      }
      return -1;
    }

    private void appendTableValue(Hashtable table, String line,
        ConvertorContext context) throws UnsupportedTypeException,
        ConvertorException {
      String subString = line;
      int position = 0;
      while (position < line.length()) {
        int indexEqual = subString.indexOf(EQUAL, position);
        int indexSep = findNextSep(subString, position);
        String key = subString;
        String objectAsString = null;

        if (indexEqual > -1) {
          key = subString.substring(position, indexEqual);
          if (indexSep > -1) {
            objectAsString = subString.substring(indexEqual + EQUAL.length(),
                indexSep);
            position = indexSep + SEP.length();
          } else {
            objectAsString = subString.substring(indexEqual + EQUAL.length());
            position = line.length();
          }
          Object obj = getObjectFromString(objectAsString, context);
          if (obj != null) {
            table.put(key, obj);
          } else {
            table.remove(key);
          }
        } else {
          throw new ConvertorException("Properties key without value !");
        }
      }
    }

    public Object readString(String value, ConvertorContext context)
        throws UnsupportedTypeException, ConvertorException {
      StringBuffer buffer = new StringBuffer();
      char c;
      Hashtable currentTable = new Hashtable();
      boolean shouldReturn = false;
      int index = 0;
      while ((index < value.length()) && !shouldReturn) {
        c = value.charAt(index);
        buffer.append(c);
        index++;

        if (buffer.toString().endsWith(START)) {
          int end = findNextEnd(value, index); // For deep dives
          if (end != -1) {
            String subString = value.substring(index, end - END.length());
            appendTableValue(currentTable, subString, context);
            index = end;
            buffer = new StringBuffer();
          } else {
            throw new IndexOutOfBoundsException("-1");
          }
        } else if (buffer.toString().endsWith(END)) {
          String str = buffer.toString().substring(0,
              buffer.length() - END.length());
          appendTableValue(currentTable, str, context);
          shouldReturn = true;
        } else if (buffer.toString().endsWith(SEP)) {
          String str = buffer.toString().substring(0,
              buffer.length() - SEP.length());
          if (str.length() > 1) {
            appendTableValue(currentTable, str, context);
          }
          buffer = new StringBuffer();
        }
      }

      if ((buffer != null) && (buffer.length() > 0)) {
        String str = buffer.toString();
        appendTableValue(currentTable, str, context);
        buffer = new StringBuffer();
      }

      return currentTable;
    }

    private Object getObjectFromString(String val, ConvertorContext context)
        throws UnsupportedTypeException, ConvertorException {
      String type = null;
      String value = null;
      int index = val.indexOf(TYPESEP, 0);
      type = val.substring(0, index);
      value = val.substring(index + 1);
      if (type.equalsIgnoreCase("FinderResult")) {
        try {
          URI url = new URI(value);
          type = url.getDunesObjectName();
        } catch (MalformedURIException e) {
          e.printStackTrace();
        }
      }

      return TypeConverter.getSharedConverter().toObject(type, value,
          _factory, context);
    }

  }

  public String toDisplayValue(String value) {
    return "Properties";
  }

  public String toDisplayValue(Object value) {
    return "Properties";
  }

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
