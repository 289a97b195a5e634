/*
 * Builds the ScriptSlotEntry rows a debugger shows for script variables. Entry ids are
 * slash-separated paths starting at a variable name, with "[n]" segments for array and set
 * positions, for example "items/[2]/name". findObjectForEntryId walks such an id back to the live
 * value in the given scope. getChildrenEntry lists root variables for a null parent id; otherwise
 * it expands the value the id names by kind: JS array, property map, Map, Set or other Scriptable.
 * Each entry gets a type, a display value and a leaf flag from the helpers, plus the debug
 * location id fixed at construction.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.model.debugger.ScriptSlotEntry;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.scripting.jsmodel.JSProperties;
import ch.dunes.util.IPropertyBean;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.UniqueTag;
import org.mozilla.javascript.Wrapper;
import org.mozilla.javascript.debug.DebuggableScript;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Creates slot entries to display script variables in the debugger
 *
 */
public class ScriptEntrySlotCreator {
    
	private Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * Supplies the event-engine debug variables listed for top-level scripts.
	 */
	private MainScriptingObject mainObject;
	/**
	 * Supplies the declared parameter and variable names listed at the root.
	 */
	private DebuggableScript debuggableScript;
	/**
	 * Stamped on every entry this creator builds.
	 */
	private String debugLocationId;
	
    public ScriptEntrySlotCreator(DebuggableScript debuggable, MainScriptingObject root, String debugLocationId) {
        this.mainObject = root;
        this.debuggableScript = debuggable;
        this.debugLocationId = debugLocationId;
    }

    /**
     * The key is the last id segment: "a/b/[3]" gives "[3]", and an id without '/' is its own key.
     * Returns null when the resolved value is null. Only the display value is filled here, not the
     * type or leaf flag. An unresolvable id throws IllegalArgumentException from
     * findObjectForEntryId.
     */
    public ScriptSlotEntry getEntryForId(Scriptable scope, String id) {
    	Object obj = findObjectForEntryId(scope, id);
    	if (obj != null) {
    		ScriptSlotEntry slotEntry = null;
			int index = id.lastIndexOf('/');
			String key;
			if (index != -1) {
				key = id.substring(index + 1);
			} else {
				key = id;
			}
			slotEntry = new ScriptSlotEntry(id);
			slotEntry.setDebugLocationId(debugLocationId);
			slotEntry.setKey(key);
			slotEntry.setDisplayValue(ScriptEntrySlotCreator.toDisplayVariable(obj));
    		return slotEntry;
    	}
    	return null;
    }
    
    /**
     * Retrieve all children for current parent element
     */
    public ScriptSlotEntry[] getChildrenEntry(Scriptable scope, String parentId) {
        if (parentId == null) {
            return getRootEntries(scope);
        }
        else {
            return getSubEntries(scope, parentId);
        }
   }


   /**
    * Retrieve the first level of vars
    */
   protected ScriptSlotEntry[] getRootEntries(Scriptable scope) {
       Vector<ScriptSlotEntry> entries = new Vector<ScriptSlotEntry>();
       // Declared parameters and variables come first, in script order. Variables holding
       // functions, or whose lookup throws, are dropped because createPropertyEntry returns null
       // for them.
       int count = debuggableScript.getParamAndVarCount();
       for (int ii = 0; ii < count; ii++) {
           String varName = debuggableScript.getParamOrVarName(ii);
           ScriptSlotEntry entry = createPropertyEntry(varName, scope, null);
           if (entry != null) {
        	   entry.setOrigin(0); // nothing special
        	   entries.add(entry);
           }
       }
       // root is not 'this' if we are in a function
       if (!debuggableScript.isFunction()) {
	       // add debugvariables stored in the event engine
	       List<DebugVariable> bindings = mainObject.getDebugVariables();
	       // Debug variables are appended after the declared ones, each tagged with its origin.
	       // There is no check against the declared names, so a name in both lists gives two
	       // entries.
	       if (bindings != null && bindings.size() > 0) {
	    	   for (DebugVariable binding : bindings) {
	                ScriptSlotEntry entry = createPropertyEntry(binding.getName(), scope, null);
	                if (entry != null) {
	                    entry.setOrigin(binding.getOrigin());
	                    entries.add(entry);
	                }
	            }
	       }
       }
       ScriptSlotEntry[] result = new ScriptSlotEntry[entries.size()];
       return entries.toArray(result);
   }

   /**
    * Retrieves entries for parent variable
    */
   protected ScriptSlotEntry[] getSubEntries(Scriptable scope, String parentId) {
       // NativeArray is tested before the generic Scriptable branch because it is itself
       // Scriptable. A value of any other kind returns null, meaning no children.
       Object current = findObjectForEntryId(scope, parentId);
       if (current instanceof NativeArray) {
           return expandArray((NativeArray) current, parentId);
       }
       else if (current instanceof JSProperties) {
           return expandMap(((JSProperties) current).getHashMap(), parentId);
       }
       else if (current instanceof Map) {
           return expandMap((Map<?,?>) current, parentId);
       }
       else if (current instanceof Set) {
           return expandSet((Set<?>) current, parentId);
       }
       else if (current instanceof Scriptable) {
           return expandScriptable((Scriptable) current, parentId);
       }
       return null;
   }



   /**
    * Returns null when reading the property throws or the value is a BaseFunction, so functions
    * never appear. The id is the parent id plus "/" plus the key, or the key alone at the root. If
    * formatting throws, the entry becomes a leaf whose display value is the exception's class name
    * and message.
    */
   private ScriptSlotEntry createPropertyEntry(String key, Scriptable js, String parententryId) {
       Object varValue = null;
       try {
           varValue = ScriptableObject.getProperty(js, key);
       }
       catch (Exception ex) {
           return null;
       }
       if (varValue instanceof BaseFunction) return null;
       String id;
       if (parententryId != null) {
           id = parententryId + "/" + key;
       }
       else {
           id = key;
       }
       ScriptSlotEntry slotEntry = new ScriptSlotEntry(id);
       slotEntry.setDebugLocationId(debugLocationId);
       slotEntry.setKey(key);
       try {
           slotEntry.setType(toDisplayType(varValue));
           slotEntry.setDisplayValue(toDisplayVariable(varValue));
           slotEntry.setLeaf(isLeaf(varValue));
       }   
       catch (Exception ex) {
           slotEntry.setDisplayValue(ex.getClass().getSimpleName() + " : " + ex.getMessage());
           slotEntry.setLeaf(true);
       }
       slotEntry.setParentSlotEntryId(parententryId);
       return slotEntry;
   }

   protected Object findObjectForEntryId(Scriptable scope, String entryId) {
       String[] split = entryId.split("/");
       // A mutable list is needed because _popStack removes segments from the front, and
       // Arrays.asList alone is fixed-size.
       List<String> stack = new Vector<String>(Arrays.asList(split));
       return _popStack(stack, scope);
   }

   /**
    * Consumes segments front to back, replacing current with each child. A "[n]" segment on a
    * wrapper around a Set first unwraps it, so the Set branch can index it by iteration position.
    * A Map value may be null; the next segment then hits the final else and throws.
    */
   protected Object _popStack(List<String> stack, Object current) {
       while (!stack.isEmpty()) {
           String key = stack.remove(0);
           if (key.startsWith("[") && current instanceof Wrapper && ((Wrapper) current).unwrap() instanceof Set) {
               current = ((Wrapper) current).unwrap();
           }
           if (current instanceof Scriptable) {
               // handle array
               if (key.startsWith("[")) {
                   try {
                       // "[12]" becomes "12" by dropping the first and last characters.
                       int index = Integer.parseInt(key.substring(1, key.length() - 1));
                       current = ScriptableObject.getProperty((Scriptable) current, index);
                   }
                   catch(NumberFormatException ex) {
                       current = null;
                       log.debug("Unable to parse integer : '" + key + "'");
                   }
               }
               else {
                  current = ScriptableObject.getProperty((Scriptable) current, key);
               }
               // Throws on an unparsable index or a null property value. Rhino reports a missing
               // property as NOT_FOUND, not null, so that case passes through.
               if (current == null) throw new IllegalArgumentException("Unable to find object for id : " + key);
           }
           else if (current instanceof Map) {
               current = ((Map<?,?>) current).get(key);
           }
           else if (current instanceof Set && key.startsWith("[")) {
               try {
                   int index = Integer.parseInt(key.substring(1, key.length() - 1));
                   current = _elementAt((Set<?>) current, index);
               }
               catch(NumberFormatException ex) {
                   current = null;
                   log.debug("Unable to parse integer : '" + key + "'");
               }
               if (current == null) throw new IllegalArgumentException("Unable to find object for id : " + key);
           }
           else {
               throw new IllegalArgumentException("Not a Scriptable Object" );
           }
       }
       return current;
   }

   /**
    * Position follows the set's iteration order and costs up to index steps. Returns null when
    * index is past the end.
    */
   private static Object _elementAt(Set<?> set, int index) {
       int ii = 0;
       for (Object element : set) {
           if (ii++ == index) return element;
       }
       return null;
   }
   

   /**
    * Helper method for computing display value out of a variable object
    */
   public static String toDisplayVariable(Object val) {
       if (val == null) {
           return "NULL";
       }
       else if (val instanceof Undefined) {
           return "Undefined";
       }
       else if (val instanceof NativeArray) {
           return "" + ((NativeArray) val).getLength() + " element(s)";
       }
       else if (val instanceof JSProperties) {
           return "" + ((JSProperties ) val).getHashMap().size() + " element(s)";
       }
       else if (val instanceof Map) {
           return "" + ((Map) val).size() + " element(s)";
       }
       else if (val instanceof Set) {
           return "" + ((Set) val).size() + " element(s)";
       }
       else if (val == UniqueTag.NOT_FOUND) {
           return "Not yet initialized";
       }
       else if (val instanceof String) {
           return "\"" + val.toString() + "\"";
       }
       else if (val instanceof IdScriptableObject){
           return (String)((IdScriptableObject) val).getDefaultValue(String.class);
       }
       else if ( val instanceof Scriptable) {
           if (((Scriptable) val).getPrototype() != null && val instanceof Wrapper) {
               // A wrapped Java object with a prototype shows its best matching type.
               return TypeConverter.getSharedConverter().getBestMatchingTypeForObject(((Wrapper)val).unwrap());
           }
           else {
               return ((Scriptable) val).getClassName();
           }
       }
       return val.toString();
   }
   
   /**
    * Helper method for computing the display type of a variable object
    */
   public static String toDisplayType(Object val) {
      if (val == null) {
          return "";
      }
      else if (val instanceof Undefined) {
          return "";
      }
      else if (val instanceof NativeArray) {
          return "Array";
      }
      else if (val instanceof JSProperties) {
          return "Map";
      }
      else if (val instanceof Map) {
          return "Map";
      }
      else if (val instanceof Set) {
          return "Array";
      }
      else if (val instanceof Number) {
          return "Number";
      }
      else if (val == UniqueTag.NOT_FOUND) {
          return "";
      }
      else if (val instanceof IdScriptableObject){
          return ((IdScriptableObject) val).getClassName();
      }
      else if ( val instanceof Scriptable) {
          if (((Scriptable) val).getPrototype() != null) {
              String  type = ((Scriptable) val).getPrototype().getClassName();
              return type;
          }
          else {
              return "Prototype";
          }
      }
      return TypeConverter.getSharedConverter().getBestMatchingTypeForObject(val);
  }
   
   /**
    * Collections are expandable, while scalars and a Scriptable whose class name is "date" in any
    * case are leaves. Any other Scriptable and any unrecognized Java object returns false, so it
    * can be expanded.
    */
   protected boolean isLeaf(Object val) {
	   if (val == null) {
         return true;
      }
      else if (val instanceof Undefined) {
         return true;
      }
      else if (val instanceof NativeArray) {
          return false;
      }
      else if (val instanceof JSProperties) {
          return false;
      }
      else if (val instanceof Map) {
          return false;
      }
      else if (val instanceof Set) {
          return false;
      }
      else if (val instanceof Number) {
          return true;
      }
      else if (val == UniqueTag.NOT_FOUND) {
          return true;
      }
      else if (val instanceof String) {
          return true;
      }
      else if (val instanceof Boolean) {
          return true;
      }
      else if (val instanceof Scriptable) {
          // Check for Date object
          if ("date".equalsIgnoreCase(((Scriptable) val).getClassName())) {
          	return true;
          }
      }
      return false;
   }
   
   /**
    * Entries are gathered from the object's own ids, then getter names, then IPropertyBean keys
    * for wrapped beans. A name reached through more than one source appears more than once. For a
    * wrapped Set, everything gathered so far is discarded and the set expansion is returned
    * instead.
    */
   private ScriptSlotEntry[] expandScriptable(Scriptable scriptable, String parentId) {
       Vector<ScriptSlotEntry> entries = new Vector<ScriptSlotEntry>();
       Object[] ret = scriptable.getIds();
       if (ret != null) {
           for (Object key : ret) {
               ScriptSlotEntry subSlotEntry = createPropertyEntry(key.toString(), scriptable , parentId);
               if (subSlotEntry != null) {
                   entries.add(subSlotEntry);
               }
           }
       }
       // extract getters
       String[] atts = ScriptablePropertiesExtractor.extractsGetters(scriptable);
       if (atts != null) {
    	   for (String key : atts) {
               ScriptSlotEntry subSlotEntry = createPropertyEntry(key.toString(), scriptable , parentId);
               if (subSlotEntry != null) {
                   entries.add(subSlotEntry);
               }
           }
       }
       
       // for wrapped objects, add the bean properties into the script var list
       if (scriptable instanceof Wrapper) {
           Object javaObject = ((Wrapper) scriptable).unwrap();
           if (javaObject instanceof IPropertyBean) {
               Set<String> keySets = ((IPropertyBean) javaObject).getProperties().keySet();
               for (String propertyName: keySets) {
                   ScriptSlotEntry subSlotEntry = createPropertyEntry(propertyName, scriptable , parentId);
                   if (subSlotEntry != null) {
                       entries.add(subSlotEntry);
                   }
               }
           }
           else if (javaObject instanceof Set<?>) {
               // handle collections for variable of type 'Set'
               return expandSet((Set<?>)javaObject, parentId);
           }
      }
       
      ScriptSlotEntry[] result = new ScriptSlotEntry[entries.size()];
      entries.toArray(result);
      return result;
   }

   
   private ScriptSlotEntry[] expandArray(Scriptable array, String parentId) {
       Vector<ScriptSlotEntry> entries = new Vector<ScriptSlotEntry>();
       Object ret = array.get("length", null);
       // Going through Double accepts a length given as "3.0" and truncates it to 3.
       int length = (int) java.lang.Double.parseDouble(ret.toString());
       for  (int ii = 0; ii < length; ii++) {
           // A hole reads as NOT_FOUND and shows as "Not yet initialized". Functions are not
           // filtered here, unlike in createPropertyEntry.
           Object currVal = array.get(ii, null);
           // The "[i]" form matches what _popStack parses back into an index.
           ScriptSlotEntry subSlotEntry = new ScriptSlotEntry(parentId + "/[" + ii + "]");
           subSlotEntry.setDebugLocationId(debugLocationId);
           subSlotEntry.setKey("[" + ii + "]");
           try {
               subSlotEntry.setType(ScriptEntrySlotCreator.toDisplayType(currVal));
               subSlotEntry.setDisplayValue(ScriptEntrySlotCreator.toDisplayVariable(currVal));
               subSlotEntry.setLeaf(isLeaf(currVal));
           }   
           catch (Exception ex) {
               subSlotEntry.setDisplayValue(ex.getClass().getSimpleName() + " : " + ex.getMessage());
               subSlotEntry.setLeaf(true);
           }
           subSlotEntry.setParentSlotEntryId(parentId);
           entries.add(subSlotEntry);
       }
       ScriptSlotEntry[] result = new ScriptSlotEntry[entries.size()];
       entries.toArray(result);
       return result;
   }
   
   private ScriptSlotEntry[] expandSet(Set<?> array, String parentId) {
       Vector<ScriptSlotEntry> entries = new Vector<ScriptSlotEntry>();
       Iterator<?> it = array.iterator();
       int ii = 0;
       while (it.hasNext()) {
           Object currVal = it.next();
           // ii counts iteration position, so "[ii]" resolves back through _elementAt as long as
           // the set is not changed between the two calls.
           ScriptSlotEntry subSlotEntry = new ScriptSlotEntry(parentId + "/[" + ii + "]");
           subSlotEntry.setDebugLocationId(debugLocationId);
           subSlotEntry.setKey("[" + ii + "]");
           try {
               subSlotEntry.setType(ScriptEntrySlotCreator.toDisplayType(currVal));
               subSlotEntry.setDisplayValue(ScriptEntrySlotCreator.toDisplayVariable(currVal));
               subSlotEntry.setLeaf(isLeaf(currVal));
           }   
           catch (Exception ex) {
               subSlotEntry.setDisplayValue(ex.getClass().getSimpleName() + " : " + ex.getMessage());
               subSlotEntry.setLeaf(true);
           }
           subSlotEntry.setParentSlotEntryId(parentId);
           ii++;
           entries.add(subSlotEntry);
       }
       ScriptSlotEntry[] result = new ScriptSlotEntry[entries.size()];
       entries.toArray(result);
       return result;
   }
   
   
   /**
    * JSProperties values are expanded here through their backing map. Each child id is the parent
    * id plus "/" plus the key's string form, which _popStack later looks up with Map.get using
    * that string.
    */
   private ScriptSlotEntry[] expandMap(Map<?,?> map, String parentId) {
       Vector<ScriptSlotEntry> entries = new Vector<ScriptSlotEntry>();
       Iterator<?> enumKeys = map.keySet().iterator();
       if (enumKeys != null) {
           while (enumKeys.hasNext()) {
               Object currKey = enumKeys.next();
               Object currVal = map.get(currKey);
               ScriptSlotEntry subSlotEntry = new ScriptSlotEntry(parentId + "/" + currKey);
               subSlotEntry.setDebugLocationId(debugLocationId);
               subSlotEntry.setKey(currKey.toString());
               try {
                   subSlotEntry.setType(ScriptEntrySlotCreator.toDisplayType(currVal));
                   subSlotEntry.setDisplayValue(ScriptEntrySlotCreator.toDisplayVariable(currVal));
                   subSlotEntry.setLeaf(isLeaf(currVal));
               }   
               catch (Exception ex) {
                   subSlotEntry.setDisplayValue(ex.getClass().getSimpleName() + " : " + ex.getMessage());
                   subSlotEntry.setLeaf(true);
               }
               subSlotEntry.setParentSlotEntryId(parentId);
               entries.add(subSlotEntry);
           }
       }
       ScriptSlotEntry[] result = new ScriptSlotEntry[entries.size()];
       entries.toArray(result);
       return result;
   }
   
}
