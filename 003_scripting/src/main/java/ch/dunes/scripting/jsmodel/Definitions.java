/*
 * Keeps one shared registry of scripting mappers and passes scope-setup calls on to each of them,
 * loading any mapper that is not yet loaded before the define, undefine and wrap paths use it. The
 * singleton's Hashtable maps each mapper to its load status, and loadMappers flips entries to
 * loaded. defineTypes builds a sealed type scope once and caches it until resetTypes clears it.
 * toJavaObject goes the other way, recursively turning Rhino arrays, objects and JSProperties into
 * Java arrays and maps while rejecting cyclic structures.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.dunes.ScriptModuleHelper;
import ch.dunes.model.type.TypeConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Definitions {
	
	/** Enable logging for this class */
	private static Logger log = LoggerFactory.getLogger(Definitions.class);
	
	/**
	 * Created lazily by getSharedDefinition and reused by every static entry point.
	 */
	private static transient Definitions s_sharedDefinition;
	
	private enum MapperStatus {
		loaded,
		notLoaded
	}
	/**
	 * Each mapper stays notLoaded until loadMappers calls its loadMapper. Keys use the mapper's
	 * own equals and hashCode, so an equal mapper added twice is ignored.
	 */
	protected Hashtable<ScriptingMapper, MapperStatus > s_mappers = new Hashtable<ScriptingMapper, MapperStatus>();
	
	private static ScriptableObject sdkTypes;

	/**
	 * A new instance starts with the JS mapper registered but not yet loaded.
	 */
	private Definitions() {
		addMapper(new JSMapper());
	}
	
	/**
	 * Synchronized on the class, so concurrent first calls still create a single instance.
	 */
	public static  synchronized Definitions getSharedDefinition() {
		if(s_sharedDefinition == null) {
			s_sharedDefinition = new Definitions();
		}
		return s_sharedDefinition;
	}
	
	public static Scriptable createNewScriptableObject(Scriptable scope, String name) {
		return getSharedDefinition().doCreateNewScriptableObject(scope, name, null);
	}
	public static Scriptable createNewScriptableObject(Scriptable scope, String name, Object[] args) {
		return getSharedDefinition().doCreateNewScriptableObject(scope, name, args);
	}
	public static Object newScriptableObject(Scriptable scope, Object o) {
		return getSharedDefinition().doNewScriptableObject(scope, o);
	}
	
	public static void defineModelInScope(Scriptable scope) {
		getSharedDefinition().doDefineModelInScope(scope);
	}
	
	public static void defineSingletonsInScope(Scriptable scope) {
		getSharedDefinition().doDefineSingletonsInScope(scope);
	}
	
	private void doDefineSingletonsInScope(Scriptable scope) {
		loadMappers();
		Set<ScriptingMapper> mappers = s_mappers.keySet();
		for (Iterator<ScriptingMapper> iter = mappers.iterator(); iter.hasNext();) {
			ScriptingMapper mapper = iter.next();
			mapper.defineSingletonsInScope(scope);
		}
	}
	
	public static void defineContributedObjectsInScope(Scriptable scope) {
		getSharedDefinition().doDefineContributedObjectsInScope(scope);
	}
	
	private void doDefineContributedObjectsInScope(Scriptable scope) {
		loadMappers();
		Set<ScriptingMapper> mappers = s_mappers.keySet();
		for (Iterator<ScriptingMapper> iter = mappers.iterator(); iter.hasNext();) {
			ScriptingMapper mapper = iter.next();
			mapper.defineContributedObjectsInScope(scope);
		}
	}
	
	/**
	 * Needs a Rhino Context entered on the calling thread. The root gets the standard objects
	 * sealed, and sdkTypes uses it as prototype so lookups fall back to the standard objects.
	 * Mappers then add their types, and sdkTypes is sealed so later writes to the shared scope
	 * fail.
	 */
	public static synchronized Scriptable defineTypes() { 
		if (sdkTypes == null) {
			ScriptableObject root = new ScriptableObject() {
				private static final long serialVersionUID = 1L;
				@Override
				public String getClassName() {
					return "Root";
				}
			};
			Context.getCurrentContext().initStandardObjects(root, true);
			sdkTypes = new ScriptableObject() {
				private static final long serialVersionUID = 1L;
				@Override
				public String getClassName() {
					return "SDKTypes";
				}
			};
			sdkTypes.setPrototype(root);
			getSharedDefinition().doDefineTypesInScope(sdkTypes);
			sdkTypes.sealObject();
		}
		
		return sdkTypes;
	}

	/**
	 * Drops the shared type scope, so that the next {@link #defineTypes()} builds it with the types
	 * the mappers define now (a mapper added or removed, a plug-in installed).
	 */
	public static synchronized void resetTypes() {
		sdkTypes = null;
	}

	private void doDefineTypesInScope(Scriptable scope) {
		loadMappers();
		Set<ScriptingMapper> mappers = s_mappers.keySet();
		for (Iterator<ScriptingMapper> iter = mappers.iterator(); iter.hasNext();) {
			ScriptingMapper mapper = iter.next();
			mapper.defineTypesInScope(scope);
		}
	}

	public static void undefineModelInScope(Scriptable scope) {
		getSharedDefinition().doUndefineModelInScope(scope);
	}
	
	/**
	 * Needs a current Context. Any failure in the constructor lookup or call is logged, and the
	 * method returns null instead of throwing, so callers must check the result.
	 */
	public Scriptable doCreateNewScriptableObject(Scriptable scope, String name, Object[] args) {
		Scriptable result = null;
		Context ctx = Context.getCurrentContext();
		try {
			result = ctx.newObject(scope, name, args);
		} catch (Exception e) {
			log.warn("ERROR  create Scriptable : " + name, e);
			result = null;
		}
		return result;
	}
	
	/**
	 * On a duplicate, only a message is printed and the existing load status is kept.
	 */
	public void addMapper(ScriptingMapper mapper) {
		synchronized (s_mappers) {
			LoggerFactory.getLogger(Definitions.class).info("Adding mapper : " + mapper);
			if(s_mappers.get(mapper) == null) {
				s_mappers.put(mapper, MapperStatus.notLoaded);
			} else {
				System.out.println("Scripting mapper added twice ");
			}
		}
	}
	
	/**
	 * unloadMapper is called only when the mapper was actually registered.
	 */
	public void removeMapper(ScriptingMapper mapper) {
		synchronized (s_mappers) {
			if(s_mappers.remove(mapper) != null) {
				mapper.unloadMapper();
			}
		}
	}
	
	/**
	 * Mappers are loaded before Rhino's javaToJS wraps the value in the given scope.
	 */
	public Object doNewScriptableObject(Scriptable scope, Object o) {
		loadMappers();
		Object result = Context.javaToJS(o, scope);
		return result;
	}

	private void doDefineModelInScope(Scriptable scope) {
		loadMappers();
		
		Set<ScriptingMapper> mappers = s_mappers.keySet();
		for (Iterator<ScriptingMapper> iter = mappers.iterator(); iter.hasNext();) {
			ScriptingMapper mapper = iter.next();
			mapper.defineInScope(scope);
		}
	}

	private void doUndefineModelInScope(Scriptable scope) {
		loadMappers();
		
		Set<Entry<ScriptingMapper, MapperStatus>> mappers = s_mappers.entrySet();
		for (Iterator<Entry<ScriptingMapper, MapperStatus>> iter = mappers.iterator(); iter.hasNext();) {
			Entry<ScriptingMapper, MapperStatus> entry = iter.next();
			entry.getKey().undefineInScope(scope);
		}
	}

	/**
	 * Mappers to mark are collected first and their status is set after the scan finishes. If a
	 * loadMapper throws, the second loop never runs, so every mapper loaded earlier in this pass
	 * stays notLoaded and will be loaded again on the next call.
	 */
	public void loadMappers() {
		synchronized (s_mappers) {
			ScriptModuleHelper.class.getName();
			List<ScriptingMapper> loaded = new ArrayList<ScriptingMapper>();
			for (Iterator<Entry<ScriptingMapper, MapperStatus>> iter = s_mappers.entrySet().iterator(); iter.hasNext(); ) {
				Entry<ScriptingMapper, MapperStatus> entry = iter.next();
				if(entry.getValue() != MapperStatus.loaded) {
					entry.getKey().loadMapper();
					loaded.add(entry.getKey());
				}
			}
			for (Iterator<ScriptingMapper> iterator = loaded.iterator(); iterator.hasNext(); ) {
				ScriptingMapper s = iterator.next();
				s_mappers.put(s, MapperStatus.loaded);
			}
		}
	}
	
	/**
	 * Both arrays hold the same classes; isContainerObject picks one according to the disable-json
	 * system property.
	 */
	private static Class[] jsContainers;
	private static Class[] jsContainersWhenJsonSupportIsDisabled;
	static {
		/*
		 * notice that we need to support nested structures like Map's inside List's etc.
		 */
		jsContainers = new Class[] {
				NativeArray.class, NativeObject.class, JSProperties.class
		};
		
		jsContainersWhenJsonSupportIsDisabled = new Class[] {
				NativeArray.class, NativeObject.class, JSProperties.class
		};
	}
	
	
	
	public static Object toJavaObject(Object o) {
		return toJavaObject0(o, new Stack<Object>());
	}
	
	/**
	 * cyclicSupport holds the containers on the current recursion path and is popped in finally.
	 * Because of this, a sub-object shared by siblings is accepted, for example an array [a, a].
	 * Only an object that reaches itself again, such as one holding itself as a property, throws.
	 */
	private static Object toJavaObject0(Object o, Stack<Object> cyclicSupport) {
		if (o == null) {
			return o;
		}
		Object jsObject = o;
		boolean isContainer = isContainerObject(jsObject);
		if(isContainer) {
			if (cyclicSupport.contains(jsObject)) {
	            throw new IllegalArgumentException("Cannot convert recursive JavaScript structures!");
			}
			cyclicSupport.push(jsObject);
		}
        try
        {
            // Rhino dates are recognised by a class-name suffix and converted to java.util.Date.
            if (o.getClass().getName().endsWith("javascript.NativeDate"))
            {
                return Context.jsToJava(o, Date.class);
            }

            if (o instanceof CharSequence)
            {
                return Context.jsToJava(o, String.class);
            }

            if (o instanceof Undefined)
            {
                return null;
            }
            // The entries of the JSProperties backing map are converted recursively into a new
            // HashMap.
            if (o instanceof JSProperties) {
            	// convert to Java
            	Map<Object, Object> h = new HashMap<Object, Object>();
            	for(Map.Entry<Object, Object> e: ((JSProperties)o).getHashMap().entrySet()){
            		Object key = toJavaObject0(e.getKey(), cyclicSupport);
            		Object value = toJavaObject0(e.getValue(), cyclicSupport);
            		h.put(key,  value);
            		if (key != null) {
            			h.put(key, value);
            		}
            	}
            	o = h;
            } else if (o instanceof Wrapper) {
                o = ((Wrapper)o).unwrap();
            } else if (o instanceof NativeArray) {
				NativeArray arr = (NativeArray)o;
				// The length is cast to int and each element is read by index, then converted
				// recursively into an Object array of the same size.
				int size = (int)arr.getLength();
				Object[] newArray = new Object[size];
				for (int i = 0; i < size; i++) {
					Object arrObj = arr.get(i, null);
					Object newOne = toJavaObject0(arrObj, cyclicSupport);
					newArray[i] = newOne;
				}
				o = newArray;
			} else if (o instanceof NativeObject) {
				// When the property is set, the NativeObject is returned unchanged instead of
				// being turned into a map.
				if (!Boolean.getBoolean("com.vmware.o11n.js.disable-json")) {
					// convert object to Map
					Scriptable s = (Scriptable)o;
	
					Map<Object, Object> h = new HashMap<Object, Object>();
					Object[] ids = ScriptableObject.getPropertyIds(s);
	
					for (Object id : ids) {
						String key = id.toString();
						// Integer ids are read by index but stored under their string form, so {0:
						// 'x'} gives key "0". Values that convert to null, including undefined,
						// are stored as TypeConverter.NULL_OBJECT.
						Object value = toJavaObject0(id instanceof Integer ? ScriptableObject.getProperty(s, ((Integer) id).intValue()) : ScriptableObject.getProperty(s, key), cyclicSupport);
						h.put(key, value != null ? value : TypeConverter.NULL_OBJECT);
					}
					o = h;
				}
			} else {
	            // Everything else, such as numbers and booleans, goes through Rhino's jsToJava
	            // with Object as the target type.
	            o = Context.jsToJava(o, ScriptRuntime.ObjectClass);
			}
        } finally {
			if(isContainer) {
				cyclicSupport.pop();
			}
		}
        return o;
	}

	/**
	 * Returns true when the value is an instance of any class in the array chosen by the system
	 * property; only these values are tracked for cycles.
	 */
	private static boolean isContainerObject(Object jsObject) {
		Class[] containers;
		if (Boolean.getBoolean("com.vmware.o11n.js.disable-json")) {
			containers = jsContainersWhenJsonSupportIsDisabled;
		} else {
			containers = jsContainers;
		}
		for (Class containerClass : containers) {
			if (containerClass.isInstance(jsObject)) {
				return true;
			}
		}
		return false;
	}
}
